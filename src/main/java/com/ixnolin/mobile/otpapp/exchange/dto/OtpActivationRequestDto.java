/*
 * Carries the body of an activation request: a customer identifier, a public key, a cipher
 * message, the QR generation time and the channel, on top of the device and bank fields from
 * RequestDto. Its toString prints cif, publicKey and cipherMessage masked.
 */
package com.ixnolin.mobile.otpapp.exchange.dto;

public class OtpActivationRequestDto extends RequestDto {

	/**
	 * Protocol version that callers can put in the version field; version is not set automatically
	 * and defaults to 0.
	 */
	public static final int CURRENT_VERSION = 2;
	private String cif;
	private String publicKey;
	private String cipherMessage;
	private int version;
	private long qrGenerationDate;
	private ChannelNameInAAServer channelNameInAAServer;

	public long getQrGenerationDate() {
		return qrGenerationDate;
	}

	public void setQrGenerationDate(long qrGenerationDate) {
		this.qrGenerationDate = qrGenerationDate;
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

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getCipherMessage() {
		return cipherMessage;
	}

	public void setCipherMessage(String cipherMessage) {
		this.cipherMessage = cipherMessage;
	}

	public ChannelNameInAAServer getChannelNameInAAServer() {
		return channelNameInAAServer;
	}

	public void setChannelNameInAAServer(ChannelNameInAAServer channelNameInAAServer) {
		this.channelNameInAAServer = channelNameInAAServer;
	}

	@Override
	public String toString() {
		// A non-null cif, publicKey or cipherMessage prints as "***" and a null one prints as
		// null, so the output shows whether a value is present but never the value itself;
		// super.toString() appends the RequestDto fields.
		return "OtpActivationRequestDto{" +
				"\n, cif=" + (cif == null ? null : "***") + '\n' +
				", publicKey='" + (publicKey == null ? null : "***") + '\'' + '\n' +
				", cipherMessage=" + (cipherMessage == null ? null : "***") +
				", version=" + version +
				", qrGenerationDate=" + qrGenerationDate +
				", channelNameInAAServer='" + channelNameInAAServer + '\'' +
				"} " + super.toString();
	}
}
