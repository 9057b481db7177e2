/*
 * Base request that carries the device OS, its version and the bank name; subclasses such as
 * OtpActivationRequestDto inherit these fields and append them to their toString.
 */
package com.ixnolin.mobile.otpapp.exchange.dto;

public class RequestDto {
	private String mobileOS;
	private String mobileVesion;
	private String bankName;

	public String getMobileOS() {
		return mobileOS;
	}

	public void setMobileOS(String mobileOS) {
		this.mobileOS = mobileOS;
	}

	public String getMobileVesion() {
		return mobileVesion;
	}

	public void setMobileVesion(String mobileVesion) {
		this.mobileVesion = mobileVesion;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	@Override
	public String toString() {
		// Unlike the subclass fields, these values print unmasked.
		return "RequestDto{" +
				"mobileOS=" + mobileOS +
				", mobileVesion=" + mobileVesion +
				", bankName=" + bankName +
				'}';
	}
}
