#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied (target/aars, target/test-aars) on the class paths and
# runs aapt once over the app's and the libraries' resources: R for the app and for each library package
# whose classes read their R, and target/resources.ap_ with the assets, which Robolectric loads.
set -eu
t=target
unpack() { # $1: the copied AARs, $2: where each is unzipped, $3: the class folder
  mkdir -p "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$2/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$2" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$3" -x 'META-INF/*' || [ $? -eq 11 ]
    done
  done
}
unpack $t/aars $t/aar $t/classes
unpack $t/test-aars $t/test-aar $t/test-classes

res=() pkgs=()
for d in $t/aar/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" > $t/aar.classes && grep -aq "${pkg//.//}/R\\$" $t/aar.classes && pkgs+=("$pkg")
done
rm -f $t/aar.classes
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

# Robolectric reads the manifest and the resource apk from here.
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ixnolin.mobile.otpapp
PROPS
