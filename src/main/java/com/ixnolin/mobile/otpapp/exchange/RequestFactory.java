/*
 * Assembles request objects for the server. createActivationRequest combines QR data, device
 * details and the client public key from the ECC singleton. It adds a cipher message that
 * createCipherMessage builds as JSON and encrypts with that same instance, so the sent public key
 * always matches the encrypting key. createLogConfigRequest fills only device details and uses no
 * cryptography.
 */
package com.ixnolin.mobile.otpapp.exchange;

import android.content.Context;
import android.util.JsonWriter;

import com.ixnolin.mobile.otpapp.App;
import com.ixnolin.mobile.otpapp.R;
import com.ixnolin.mobile.otpapp.cryptography.ECC;
import com.ixnolin.mobile.otpapp.exchange.dto.LogConfigRequestDto;
import com.ixnolin.mobile.otpapp.exchange.dto.OtpActivationRequestDto;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;

import java.io.IOException;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestFactory {
    private static final Logger logger = LoggerFactory.getLogger(RequestFactory.class);


    /**
     * Device fields that cannot be read are set to "error" instead of failing, so only loading the
     * ECC instance or building the cipher message can throw.
     */
    public static OtpActivationRequestDto createActivationRequest(Context context,
                                                                  QrDto qrDto,
                                                                  String verificationCode,
                                                                  String pin) throws IOException {
        // On first use this reads the asset and derives the key; an IOException from that load
        // propagates to the caller.
        ECC eccCryptographer = ECC.getCurrent(context);
        OtpActivationRequestDto request = new OtpActivationRequestDto();
        request.setPublicKey(eccCryptographer.getClientPublicKey());
        request.setCif(qrDto.getCif());
        request.setQrGenerationDate(qrDto.getTokenGeneratedTime());
        request.setVersion(OtpActivationRequestDto.CURRENT_VERSION);
        request.setChannelNameInAAServer(qrDto.getChannelNameInAAServer());

        try {
            final String appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            logger.info("Application Version = '{}'", appVersion);
            request.setMobileVesion(appVersion);
        } catch (Throwable e) {
            request.setMobileVesion("error");
            logger.warn("cannot set application version", e);
        }
        try {
            final String bankName = App.getInstance().getResourceFromId(R.string.usrConfig_appInfo_bank);
            logger.info("BankName = '{}'", bankName);
            request.setBankName(bankName);
        } catch (Throwable e) {
            request.setBankName("error");
            logger.warn("cannot set Bank Name", e);
        }

        request.setMobileOS("Android");

        // The token comes from the QR data, while the verification code and PIN come from the
        // caller; all three travel only inside the encrypted message.
        String message = createCipherMessage(qrDto.getToken(), verificationCode, pin, eccCryptographer);
        request.setCipherMessage(message);
        logger.info("The OtpActivationRequestDto is created for sending to MessageBank: '{}'", request);
        return request;
    }

    /**
     * Uses a fixed version of 1 and a fixed application name. It then applies the same fallback to
     * "error" for version and bank name as the activation request.
     */
    public static LogConfigRequestDto createLogConfigRequest(Context context) {
        LogConfigRequestDto request = new LogConfigRequestDto();
        request.setVersion(1);
        request.setAppName("otp-app");


        try {
            final String appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            logger.info("Application Version = '{}'", appVersion);
            request.setMobileVesion(appVersion);
        } catch (Throwable e) {
            request.setMobileVesion("error");
            logger.warn("cannot set application version", e);
        }
        try {
            final String bankName = App.getInstance().getResourceFromId(R.string.usrConfig_appInfo_bank);
            logger.info("BankName = '{}'", bankName);
            request.setBankName(bankName);
        } catch (Throwable e) {
            request.setBankName("error");
            logger.warn("cannot set Bank Name", e);
        }

        request.setMobileOS("Android");

        return request;
    }

    /**
     * Writes a JSON object with token, verificationCode and pin in that order, and closes the
     * writer so the StringWriter holds the complete text. It then returns encryptSymmetric's
     * Base64 ciphertext. Only lengths are logged; a null token or verificationCode makes that log
     * line throw NullPointerException.
     */
    private static String createCipherMessage(String token,
                                              String verificationCode,
                                              String pin,
                                              ECC cryptographer) throws IOException {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        logger.debug("Creating CipherMessage with token (size = {}) and verificationCode (size = {})",
                token.length(), verificationCode.length());
        writer.beginObject();
        writer.name("token").value(token);
        writer.name("verificationCode").value(verificationCode);
        writer.name("pin").value(pin);
        writer.endObject();
        writer.close();

        return cryptographer.encryptSymmetric(stringWriter.toString());
    }
}
