/*
 * Checks the Cryptographer singleton: it is the current ECC instance, and its client public key is
 * a compressed curve point. encryptSymmetric and decryptSymmetric round-trip through Base64, and
 * ciphertext not made by encryptSymmetric is rejected.
 */
package com.ixnolin.mobile.otpapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixnolin.mobile.otpapp.cryptography.Cryptographer;
import com.ixnolin.mobile.otpapp.cryptography.ECC;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.crypto.CryptoException;

@RunWith(RobolectricTestRunner.class)
public class CryptographerTest {

    @Test
    public void encryptsWithTheKeyAgreedWithTheServer() throws Exception {
        Cryptographer cryptographer = Cryptographer.getInstance(App.getInstance());
        assertTrue(cryptographer == ECC.getCurrent(App.getInstance()));

        byte[] publicKey = Base64.getDecoder().decode(((ECC) cryptographer).getClientPublicKey());
        assertEquals(33, publicKey.length);
        // 33 bytes led by 2 or 3 is the SEC 1 compressed point form: the prefix gives the parity
        // of y, and the other 32 bytes give x.
        assertTrue(publicKey[0] == 2 || publicKey[0] == 3);

        String message = "{\"token\":\"t\",\"verificationCode\":\"12345\"}";
        String encrypted = cryptographer.encryptSymmetric(message);
        // The 40-byte message yields 48 bytes, the next multiple of 16, and decrypts back to the
        // same UTF-8 bytes.
        assertEquals(48, Base64.getDecoder().decode(encrypted).length);
        assertArrayEquals(message.getBytes("UTF-8"), cryptographer.decryptSymmetric(encrypted));
    }

    @Test
    public void aMessageNotEncryptedWithTheKeyFailsToDecrypt() throws Exception {
        Cryptographer cryptographer = Cryptographer.getInstance(App.getInstance());
        // Sixteen bytes not produced by encryptSymmetric have to raise CryptoException rather than
        // return data.
        assertThrows(CryptoException.class, () -> cryptographer.decryptSymmetric(
                Base64.getEncoder().encodeToString(new byte[16])));
    }
}
