/*
 * Serializable holder for the inputs of one OTP computation. StandardOtpGenerator joins secretKey
 * and pin into one hex key, divides currentTime by timePeriod, and pads the code to otpLength
 * digits. It unboxes the three numbers, so all of them must be set.
 */
package com.prisaza.ebank.aaserver;

import java.io.Serializable;

public class GenerateOtpDto implements Serializable {
	private String secretKey;
	private String pin;
	private Long currentTime;
	private Integer timePeriod;
	private Integer otpLength;
	
	public String getSecretKey() {
		return secretKey;
	}
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public Long getCurrentTime() {
		return currentTime;
	}
	public void setCurrentTime(Long currentTime) {
		this.currentTime = currentTime;
	}
	public Integer getTimePeriod() {
		return timePeriod;
	}
	public void setTimePeriod(Integer timePeriod) {
		this.timePeriod = timePeriod;
	}
	public Integer getOtpLength() {
		return otpLength;
	}
	public void setOtpLength(Integer otpLength) {
		this.otpLength = otpLength;
	}
	
	
}
