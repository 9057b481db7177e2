/*
 * Holds the data read from an activation QR code: the customer identifier, a token with its
 * generation time and lifetime, the PIN and verification code lengths, and the channel. It is
 * Serializable, so it can be passed between components as one object, and isValid decides whether
 * its fields are usable.
 */
package com.ixnolin.mobile.otpapp.exchange.dto;

import java.io.Serializable;

public class QrDto implements Serializable {

	public static final int CURRENT_VERSION = 3;
	private int version;
	private String cif;
	private String token;
	private long tokenGeneratedTime;
	private int pinLength;
	private int verificationCodeLength;
	private int tokenTimeToLiveSeconds;
	private ChannelNameInAAServer channelNameInAAServer;

	public int getPinLength() {
		return pinLength;
	}

	public void setPinLength(int pinLength) {
		this.pinLength = pinLength;
	}

	public int getVerificationCodeLength() {
		return verificationCodeLength;
	}

	public void setVerificationCodeLength(int verificationCodeLength) {
		this.verificationCodeLength = verificationCodeLength;
	}

	public int getTokenTimeToLiveSeconds() {
		return tokenTimeToLiveSeconds;
	}

	public void setTokenTimeToLiveSeconds(int tokenTimeToLiveSeconds) {
		this.tokenTimeToLiveSeconds = tokenTimeToLiveSeconds;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getCif() {
		return cif;
	}

	public void setCif(String cif) {
		this.cif = cif;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getTokenGeneratedTime() {
		return tokenGeneratedTime;
	}

	/**
	 * Takes a boxed Long and unboxes it into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setTokenGeneratedTime(Long generatedTime) {
		tokenGeneratedTime = generatedTime;
	}

	public ChannelNameInAAServer getChannelNameInAAServer() {
		return channelNameInAAServer;
	}

	public void setChannelNameInAAServer(ChannelNameInAAServer channelNameInAAServer) {
		this.channelNameInAAServer = channelNameInAAServer;
	}

	/**
	 * Rejects any version below 1. For version exactly 3 it also requires a non-empty cif and
	 * token and positive PIN and verification code lengths, while any other version of 1 or more
	 * passes without these checks. For example, version 2 with an empty cif is valid, but version
	 * 3 with an empty cif is not.
	 */
	public boolean isValid() {
		if (version < 1) return false;
		if (CURRENT_VERSION == version) {
			if (cif == null || cif.length() < 1) return false;
			if (token == null || token.length() < 1) return false;
			if (pinLength < 1) return false;
			if (verificationCodeLength < 1) return false;
			return true;
		}
		return true;
	}


	@Override
	public String toString() {
		return "QrDto{" +
				"version=" + version +
				", cif=" + (cif == null ? null : "***") +
				", token=" + (token == null ? null : "***") +
				", tokenGeneratedTime=" + tokenGeneratedTime +
				", pinLength=" + pinLength +
				", verificationCodeLength=" + verificationCodeLength +
				", tokenTimeToLiveSeconds=" + tokenTimeToLiveSeconds +
				", channelNameInAAServer=" + channelNameInAAServer +
				'}';
	}
}
