/*
 * Abstract cipher facade whose static factory always returns the lazily created ECC singleton, so
 * every caller shares one key pair and one symmetric key.
 */
package com.ixnolin.mobile.otpapp.cryptography;

import android.content.Context;

import java.io.IOException;

import org.spongycastle.crypto.CryptoException;

public abstract class Cryptographer {

    public static Cryptographer getInstance(Context context) throws IOException {
        return ECC.getCurrent(context);
    }

    public abstract String decryptAsymmetric(String message);

    public abstract String encryptAsymmetric(byte[] message);

    public abstract String encryptSymmetric(String message) ;

    public abstract byte[] decryptSymmetric(String message) throws CryptoException;


}
