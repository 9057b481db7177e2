package com.prisaza.ebank.aaserver;

/**
 * Checked exception for key parsing and Mac failures while generating an OTP.
 */
public class OtpGenerationException extends Exception {

	public OtpGenerationException() {
		super();
	}

	public OtpGenerationException(String arg0) {
		super(arg0);
	}

	public OtpGenerationException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public OtpGenerationException(Throwable arg0) {
		super(arg0);
	}
}
