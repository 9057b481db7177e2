/*
 * Builds the custom views from attribute sets made by Robolectric, lays each out at a fixed size
 * and draws it into a bitmap, then checks single pixels or counts painted ones. NATIVE graphics
 * mode makes the canvas really rasterize, which these pixel checks depend on.
 */
package com.ixnolin.mobile.otpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.ixnolin.mobile.otpapp.ui.component.CountdownIndicator;
import com.ixnolin.mobile.otpapp.ui.component.LockScreenButton;
import com.ixnolin.mobile.otpapp.ui.component.LockScreenPasscode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The keypad and countdown views read their attributes and draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private static Bitmap draw(View view, int width, int height) {
        // layout fixes the size that drawing uses; a view that was never laid out has zero width
        // and height.
        view.layout(0, 0, width, height);
        // A new ARGB_8888 bitmap starts fully transparent, so alpha 0 marks a pixel the view did
        // not paint.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void passcodeShowsADotForEachDigitButTheLast() {
        LockScreenPasscode passcode = new LockScreenPasscode(App.getInstance(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.passcodeColor, "#ffff0000").addAttribute(R.attr.pinSize, "6").build());
        assertEquals(6, passcode.getPinSize());
        passcode.addPassword(1);
        passcode.addPassword(2);
        // Two digits out of six leave the entry short of full.
        assertTrue(!passcode.isFull());

        Bitmap bitmap = draw(passcode, 600, 100);

        // Probes along the row y = 50: red at x = 50 and 210 and nothing painted at 150 and 250,
        // which the test name reads as a dot for each digit but the last.
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        assertEquals(0, Color.alpha(bitmap.getPixel(150, 50)));
        assertEquals(0, Color.alpha(bitmap.getPixel(250, 50)));
        assertEquals(Color.RED, bitmap.getPixel(210, 50));
    }

    @Test
    public void keyDrawsItsRingAndNumeral() {
        LockScreenButton key = new LockScreenButton(App.getInstance(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keyColor, "#ff0000ff").addAttribute(R.attr.keyNumber, "7")
                .addAttribute(R.attr.keyText, "P Q R S").build());
        assertEquals(7, key.getButtonNumber());

        Bitmap bitmap = draw(key, 200, 200);

        // x = 20 lies near the left edge, where the ring is drawn in "#ff0000ff", opaque blue.
        assertEquals(Color.BLUE, bitmap.getPixel(20, 100));
        // Counts painted pixels in the central 80 by 120 block; more than 100 shows that the
        // numeral and letters were drawn.
        int inked = 0;
        for (int y = 40; y < 160; y++) {
            for (int x = 60; x < 140; x++) {
                inked += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        assertTrue("inked " + inked, inked > 100);
    }

    @Test
    public void countdownLeavesTheRemainingPhaseAsAGap() {
        // With no attributes, the colours come from the app's accent and window_background
        // resources.
        CountdownIndicator indicator = new CountdownIndicator(App.getInstance(), null);
        indicator.setPhase(0.25);

        Bitmap bitmap = draw(indicator, 200, 200);

        int accent = App.getInstance().getResources().getColor(R.color.accent);
        int background = App.getInstance().getResources().getColor(R.color.window_background);
        // At phase 0.25, (37, 37) up-left of the centre keeps the background as the gap, while its
        // mirror (163, 163) down-right is accent; the centre itself stays background.
        assertEquals(background, bitmap.getPixel(37, 37));
        assertEquals(accent, bitmap.getPixel(163, 163));
        assertEquals(background, bitmap.getPixel(100, 100));
        // A phase out of range, here 1.5, throws rather than being clamped.
        assertThrows(IllegalArgumentException.class, () -> indicator.setPhase(1.5));
    }
}
