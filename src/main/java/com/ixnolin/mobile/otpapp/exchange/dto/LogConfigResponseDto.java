/*
 * Carries the level string from the log-config reply, which LogConfigLoader saves through
 * OtpSharedPref.setLogLevel.
 */
package com.ixnolin.mobile.otpapp.exchange.dto;

public class LogConfigResponseDto {

	/**
	 * A logback level name, such as WARN.
	 */
	private String logLevel;

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
}
