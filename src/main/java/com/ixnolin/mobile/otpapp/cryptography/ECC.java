/*
 * Derives an AES key by elliptic-curve Diffie-Hellman between a freshly generated client key pair
 * and a server public key read from an app asset. It then uses that key to encrypt and decrypt
 * Base64 text with AES-CBC. getCurrent builds the single instance once through loadPublicKey and
 * init, and init computes the key via generateSymmetricKey, getFieldSize and asUnsignedByteArray.
 * encryptSymmetric and decryptSymmetric both go through callCipher and read that key, so
 * getCurrent must run before either is used.
 */
package com.ixnolin.mobile.otpapp.cryptography;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.BasicAgreement;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

public final class ECC extends Cryptographer {
    private final static Logger logger = LoggerFactory.getLogger(ECC.class);
    /**
     * Process-wide instance; once set it is returned for every later call, so the key pair and
     * symmetric key stay fixed until the process ends.
     */
    private static ECC _current;
    private byte[] _symmetricKey;
    /**
     * Base64 text of the compressed client public point, exposed for sending to the peer.
     */
    private String _clientPublicKey;
    private byte[] _serverPublickey;

    private ECC() {

    }

    /**
     * Only the first call uses the context; later calls return the existing instance whatever
     * context they pass.
     */
    public static ECC getCurrent(Context context) throws IOException {
        if (_current == null) {
            _current = new ECC();
            _current._serverPublickey = _current.loadPublicKey(context);
            _current.init(_current._serverPublickey);
        }
        return _current;
    }

    /**
     * Sizes the array from available() and fills it with one read, returning the bytes unparsed.
     */
    private byte[] loadPublicKey(Context context) throws IOException {
        try (InputStream fileInputStream = context.getAssets().open("key.ecc.secret")) {
            int size = fileInputStream.available();
            byte[] serverPublickey = new byte[size];
            fileInputStream.read(serverPublickey, 0, serverPublickey.length);
            return serverPublickey;
        }
    }

    private void init(byte[] serverPublickey) {
        // Domain parameters of the secp256r1 (P-256) curve
        BigInteger q = new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853951");
        BigInteger a = new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853948");
        BigInteger b = new BigInteger("41058363725152142129326129780047268409114441015993725554835256314039467401291");
        BigInteger x = new BigInteger("48439561293906451759052585252797914202762949526041747995844080717082404635286");
        BigInteger y = new BigInteger("36134250956749795798585127919587881956611106672985015071877198253568414405109");
        BigInteger n = new BigInteger("115792089210356248762697446949407573529996955224135760342422259061068512044369");

        // The curve is built from the field prime and coefficients, then the base point g is
        // placed on it; with the order n they form the domain for key generation.
        ECCurve.Fp curve = new ECCurve.Fp(q, a, b);
        ECPoint g = curve.createPoint(x, y, true);
        ECDomainParameters domParams = new ECDomainParameters(curve, g, n);

        AsymmetricCipherKeyPair keyPair = this.generateECKeyPair(domParams);

        ECPoint q1 = ((ECPublicKeyParameters) keyPair.getPublic()).getQ();
        // Rebuilding the point with the compression flag set makes getEncoded emit the short form:
        // one prefix byte plus the x coordinate.
        q1 = curve.createPoint(q1.getX().toBigInteger(), q1.getY().toBigInteger(), true);
        _clientPublicKey = new String(base64Encoder(q1.getEncoded()));

        // The server key must be a point encoding this curve can decode; otherwise decodePoint
        // throws and construction fails.
        CipherParameters params = generateServerPK(curve, domParams, serverPublickey);
        _symmetricKey = generateSymmetricKey(keyPair.getPrivate(), params);
    }

    private AsymmetricCipherKeyPair generateECKeyPair(ECDomainParameters domParam) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domParam, new SecureRandom()));
        return generator.generateKeyPair();
    }

    /**
     * Computes the ECDH shared value and pads it to the field length in bytes. It hashes that with
     * SHA-1 and keeps the first 16 of the 20 digest bytes as an AES-128 key. Padding to a fixed
     * length keeps the hash input the same size when the secret has leading zero bytes.
     */
    private byte[] generateSymmetricKey(CipherParameters priv,
                                        CipherParameters pub
    ) {
        byte[] kb = new byte[16];
        BasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(priv);
        BigInteger agree = agreement.calculateAgreement(pub);
        byte[] res = asUnsignedByteArray(getFieldSize(priv), agree);
        SHA1Digest digest = new SHA1Digest();
        digest.update(res, 0, res.length);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        System.arraycopy(result, 0, kb, 0, kb.length);
        return kb;
    }

    public String getClientPublicKey() {
        return this._clientPublicKey;
    }

    private CipherParameters generateServerPK(ECCurve curve, ECDomainParameters domParams, byte[] msg) {
        ECPoint Qb = curve.decodePoint(msg);
        return new ECPublicKeyParameters(Qb,
                domParams);
    }

    public byte[] base64Encoder(byte[] physicalBytes) {
        return Base64.encode(physicalBytes);
    }

    /**
     * Runs one complete operation: getOutputSize gives an upper bound for the buffer, processBytes
     * writes what it can, and doFinal adds or strips padding. Encrypting 5 bytes gives a 16-byte
     * buffer, 0 bytes from processBytes and 16 from doFinal, so the buffer is returned whole.
     * Decrypting that block yields 0 then 5, so a 5-byte copy is returned.
     */
    private byte[] callCipher(BufferedBlockCipher cipher, byte[] msgAr) {
        byte[] buffer = new byte[cipher.getOutputSize(msgAr.length)];
        int offset = cipher.processBytes(msgAr, 0, msgAr.length, buffer, 0);
        int result = 0;
        try {
            result = cipher.doFinal(buffer, offset);
        } catch (InvalidCipherTextException e) {
            logger.warn("can not decrypt text:" + e.getMessage());
            throw new RuntimeException("can not decrypt text: " + e.getMessage());
        }
        byte[] ret;
        if (result + offset < buffer.length) {
            ret = new byte[offset + result];
            System.arraycopy(buffer, 0, ret, 0, offset + result);
        } else {
            ret = buffer;
        }
        return ret;
    }

    /**
     * Encodes the text as UTF-8, encrypts it with padded AES-CBC under the shared key, and returns
     * the Base64 of the ciphertext. Empty text skips the cipher and returns the Base64 of zero
     * bytes.
     */
    @Override
    public String encryptSymmetric(String token) {

        byte[] encodedTokenByte={};
        byte[] symmetricKey = _symmetricKey;
        try {
            encodedTokenByte = token.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "UnsupportedEncodingException" + e.getMessage();
        }
        if (encodedTokenByte == null || encodedTokenByte.length == 0) {
            encodedTokenByte = new byte[0];
        } else {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                    new CBCBlockCipher(new AESEngine()));
            CipherParameters params = new KeyParameter(symmetricKey);
            cipher.init(true, params);
            encodedTokenByte = callCipher(cipher, encodedTokenByte);
        }
        return new String(base64Encoder(encodedTokenByte));
    }

    /**
     * Reverses encryptSymmetric: Base64-decodes, then decrypts and unpads with the same key and
     * mode, returning raw bytes. Any failure is logged and rethrown as CryptoException, including
     * a null message, undecodable Base64 or bad padding.
     */
    @Override
    public byte[] decryptSymmetric(String message) throws CryptoException {
        try {
            logger.debug("Provider msg to ByteAr length = " + message.length());
            byte[] symmetricKey = _symmetricKey;
            byte[] decodedMsg = Base64.decode(message);

            if (decodedMsg == null || decodedMsg.length == 0) {
                decodedMsg = new byte[0];
            } else {
                PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                        new CBCBlockCipher(new AESEngine()));
                CipherParameters params = new KeyParameter(symmetricKey);
                cipher.init(false, params);
                decodedMsg = callCipher(cipher, decodedMsg);
            }
            return decodedMsg;
        } catch (Exception e) {
            logger.warn("Error in decoding incoming message");

            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Converts the field size from bits to whole bytes by rounding up: 256 bits give (256 + 7) / 8
     * = 32, and 521 bits give 66. The parameter must be an EC private key or the cast fails.
     */
    public static int getFieldSize(CipherParameters keyParameters) {
        return (((ECPrivateKeyParameters) keyParameters).getParameters().getCurve().getFieldSize() + 7) / 8;
    }

    /**
     * Turns a non-negative BigInteger into exactly length big-endian bytes. toByteArray may
     * prepend a zero sign byte, which is dropped: with length 4, 0x80 comes out as [00 80] and
     * ends as [00 00 00 80]. 0x7F comes out as [7F] and is left-padded the same way. A value
     * needing more than length bytes throws IllegalArgumentException.
     */
    public static byte[] asUnsignedByteArray(int length, BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0) {
            if (bytes.length - 1 > length) {
                throw new IllegalArgumentException("standard length exceeded for value");
            }
            byte[] tmp = new byte[length];
            System.arraycopy(bytes, 1, tmp, tmp.length - (bytes.length - 1), bytes.length - 1);
            return tmp;
        }
        if (bytes.length == length) {
            return bytes;
        }
        if (bytes.length > length) {
            throw new IllegalArgumentException("standard length exceeded for value");
        }
        byte[] tmp = new byte[length];
        System.arraycopy(bytes, 0, tmp, tmp.length - bytes.length, bytes.length);
        return tmp;
    }

    @Override
    public String decryptAsymmetric(String message) {
        return null;
    }

    @Override
    public String encryptAsymmetric(byte[] message) {
        return null;
    }
}
