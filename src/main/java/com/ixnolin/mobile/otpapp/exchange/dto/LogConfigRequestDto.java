/*
 * Request body for the log-config call, built by RequestFactory.createLogConfigRequest in
 * LogConfigLoader: it adds an int version and appName to the RequestDto fields, and toString
 * prints these two before RequestDto's own text.
 */
package com.ixnolin.mobile.otpapp.exchange.dto;

public class LogConfigRequestDto extends RequestDto {

	private int version;
	private String appName;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	public String toString() {
		return "LogConfigRequestDto{" +
				"version=" + version +
				", appName=" + appName +
				"} " + super.toString();
	}
}
