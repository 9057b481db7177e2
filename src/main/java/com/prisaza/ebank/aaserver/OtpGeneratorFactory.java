/*
 * Lazily creates one StandardOtpGenerator on the first getInstance call and returns that same
 * object afterwards.
 */
package com.prisaza.ebank.aaserver;

public class OtpGeneratorFactory {
	private static OtpGenerator instance;
	public static OtpGenerator getInstance(){
		if(instance==null)
			instance = new StandardOtpGenerator();
		return instance;
	}
}
