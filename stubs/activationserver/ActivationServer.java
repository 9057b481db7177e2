/*
 * Stand-in for the bank's activation (sign-in) server, not a rebuild of it: a plain HTTP server on
 * 127.0.0.1 used by the app's tests, speaking just enough of the protocol for the app's client
 * (cryptography/ECC.java, exchange/api/ActivationApi.java, exchange/api/LogConfigApi.java).
 * It holds the test private key matching src/main/assets/key.ecc.secret. Activation requests are
 * decrypted with the key derived from the client's public key (P-256 ECDH, SHA-1 of the shared x,
 * first 16 bytes, AES-CBC, zero IV). A matching verificationCode gets a fresh random hex secret,
 * encrypted the same way; any other gets errorCode InvalidCredentialsException. POST /logConfig
 * answers with the log level the server was started with.
 */
package activationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ActivationServer {
    private static final String ACTIVATE = "/otpAppServer/otpAppServer/activate";
    private static final String ACTIVATE_SECOND_PASSWORD = "/otpAppServer/otpAppServer/activateSecondPassword";
    private static final String LOG_CONFIG = "/logConfig";
    // Test key only: the private scalar whose public point is in src/main/assets/key.ecc.secret
    private static final BigInteger PRIVATE_KEY =
            new BigInteger("a545b949f6dcfda6e0f9bf7a1fdb8515dd5c6a8661dba734aa4cd8036848b696", 16);
    // P-256 field prime and curve coefficients (y^2 = x^3 + ax + b)
    private static final BigInteger P =
            new BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);
    private static final BigInteger A = P.subtract(BigInteger.valueOf(3));
    private static final BigInteger B =
            new BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16);

    public final List<String> paths = new CopyOnWriteArrayList<String>();
    private final String verificationCode;
    private final String logLevel;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public ActivationServer(int port, String verificationCode, String logLevel) throws IOException {
        this.verificationCode = verificationCode;
        this.logLevel = logLevel;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        int status = 200;
        String body;
        try {
            String request = new String(readAll(exchange.getRequestBody()), "UTF-8");
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post && path.equals(LOG_CONFIG)) {
                body = "{\"logLevel\":\"" + logLevel + "\"}";
            } else if (post && (path.equals(ACTIVATE) || path.equals(ACTIVATE_SECOND_PASSWORD))) {
                body = activate(request);
            } else {
                status = 404;
                body = "{}";
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"errorCode\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String activate(String request) throws GeneralSecurityException, IOException {
        byte[] key = deriveKey(Base64.getDecoder().decode(field(request, "publicKey")));
        byte[] message = aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(field(request, "cipherMessage")));
        if (!verificationCode.equals(field(new String(message, "UTF-8"), "verificationCode"))) {
            return "{\"errorCode\":\"InvalidCredentialsException\"}";
        }
        byte[] secret = new byte[20];
        random.nextBytes(secret);
        String hex = String.format("%040x", new BigInteger(1, secret));
        String secretKey = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, hex.getBytes("UTF-8")));
        return "{\"secretKey\":\"" + secretKey + "\",\"otpLength\":6,\"otpGenerationPeriodInSeconds\":30}";
    }

    private static byte[] deriveKey(byte[] compressed) throws GeneralSecurityException {
        if (compressed.length != 33 || (compressed[0] != 2 && compressed[0] != 3)) {
            throw new GeneralSecurityException("not a compressed point");
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(compressed, 1, 33));
        // p = 3 mod 4, so a square root of y^2 is (y^2)^((p+1)/4)
        BigInteger ySquared = x.pow(3).add(A.multiply(x)).add(B).mod(P);
        BigInteger y = ySquared.modPow(P.add(BigInteger.ONE).shiftRight(2), P);
        if (x.compareTo(P) >= 0 || !y.multiply(y).mod(P).equals(ySquared)) {
            throw new GeneralSecurityException("point is not on P-256");
        }
        if (y.testBit(0) != (compressed[0] == 3)) {
            y = P.subtract(y);
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        KeyFactory factory = KeyFactory.getInstance("EC");
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(factory.generatePrivate(new ECPrivateKeySpec(PRIVATE_KEY, spec)));
        agreement.doPhase(factory.generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec)), true);
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(agreement.generateSecret());
        return Arrays.copyOf(digest, 16);
    }

    private static byte[] aes(int mode, byte[] key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(input);
    }

    // Value of a string field, or null. Gson writes '=' as \u003d, so JSON escapes are undone.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuffer value = new StringBuffer();
        while (escape.find()) {
            String s = escape.group(1);
            int i = "bfnrt".indexOf(s.charAt(0));
            char c = s.length() == 5 ? (char) Integer.parseInt(s.substring(1), 16)
                    : i >= 0 ? "\b\f\n\r\t".charAt(i) : s.charAt(0);
            escape.appendReplacement(value, Matcher.quoteReplacement(String.valueOf(c)));
        }
        escape.appendTail(value);
        return value.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
