/*
 * Checked exception for OTP generation failures, such as an odd-length hex key or a crypto error.
 */
package com.prisaza.ebank.aaserver;

public class OtpGenerationException extends Exception {

	public OtpGenerationException() {
		super();
	}

	public OtpGenerationException(String message) {
		super(message);
	}

	public OtpGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

	public OtpGenerationException(Throwable cause) {
		super(cause);
	}
}
