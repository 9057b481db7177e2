/*
 * Contract for turning a GenerateOtpDto into an OTP string.
 */
package com.prisaza.ebank.aaserver;

public interface OtpGenerator {
	String generateOtp(GenerateOtpDto generateOtpDto) throws OtpGenerationException;
}
