/*
 * Holds the server's answer to an activation call: the secret key, the OTP generation period and
 * length, an error code and a version. The key is masked when the object is printed.
 */
package com.ixnolin.mobile.otpapp.exchange.dto;

public class OtpActivationResponseDto {

	private static final int VERSION = 1;
	private String secretKey;
	private int otpGenerationPeriodInSeconds;
	private String errorCode;
	private int otpLength;
	private int version;
	private static final int OTP_LENGTH = 6;

	public int getVersion() {
		return version;
	}

	public int getOtpLength() {
		return otpLength;
	}

	public void setOtpLength(int otpLength) {
		this.otpLength = otpLength;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public int getOtpGenerationPeriodInSeconds() {
		return otpGenerationPeriodInSeconds;
	}

	public void setOtpGenerationPeriodInSeconds(int otpGenerationPeriodInSeconds) {
		this.otpGenerationPeriodInSeconds = otpGenerationPeriodInSeconds;
	}

	@Override
	public String toString() {
		// A present secret key prints as "****", while the error code, period, length and version
		// print as they are, so this output never contains the key.
		return "OtpActivationResponseDto{" +
				"\n, secretKey=" + (secretKey == null ? null : "****") + '\n' +
				", otpGenerationPeriodInSeconds='" + otpGenerationPeriodInSeconds + '\'' + '\n' +
				", errorCode=" + (errorCode == null ? null : errorCode) +
				", otpLength=" + otpLength +
				", version=" + version + '}';
	}
}
