/*
 * Computes a time-based one-time password. The time-step count becomes an 8-byte big-endian
 * counter, which is signed with HMAC-SHA1 under a key decoded from the hex of the secret key plus
 * the PIN. The digest is then truncated to a decimal code of the requested length.
 */
package com.prisaza.ebank.aaserver;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardOtpGenerator implements OtpGenerator {
	private static Logger LOGGER = LoggerFactory.getLogger(StandardOtpGenerator.class);
	private static final int[] DIGITS_POWER = {1,10,100,1000,10000,100000,1000000,10000000,100000000,1000000000 };
	@Override
	public String generateOtp(GenerateOtpDto generateOtpDto)throws OtpGenerationException {
		
		// currentTime and timePeriod must use the same unit: 59000 over 30000 gives step 1, stored
		// as byteArray[7] = 1 with the other seven bytes 0.
		long movingFactor = generateOtpDto.getCurrentTime()/generateOtpDto.getTimePeriod();
		byte [] byteArray = new byte[8];
		LOGGER.info("Generating otp for movingFactor : {}",movingFactor);
		for(int i=byteArray.length-1 ; i>=0 ; i--){
			byteArray[i] = (byte) (movingFactor & 0xFF);
			movingFactor>>=8;
		}
		// The PIN is appended to the secret before hex decoding, so a different PIN gives a
		// different key and therefore a different code.
		byte[] ret = hmac_sha1("HmacSHA1", hexToByte(generateOtpDto.getSecretKey()+generateOtpDto.getPin()), byteArray);
		
		String otp=executeDigitPower(generateOtpDto.getOtpLength(), ret);
		
		LOGGER.info("Otp generated successfully.");
		return otp;
	}
	
	private byte[] hmac_sha1(String algorithm, byte[] key, byte[] data) throws OtpGenerationException { 
		try { 
			Mac mac = Mac.getInstance(algorithm); 
			SecretKeySpec secret = new SecretKeySpec(key, "RAW"); 
			mac.init(secret); 
			return mac.doFinal(data); 
		} 
	    catch (GeneralSecurityException gse) { 
	    	throw new OtpGenerationException(gse); 
	    }        
	  } 
	
	/**
	 * Each pair of characters becomes one byte, so "0aff" gives {0x0a, (byte) 0xff}. An odd length
	 * throws OtpGenerationException, and a non-hex pair throws NumberFormatException from
	 * Integer.valueOf.
	 */
	private byte[] hexToByte(String hexData)throws OtpGenerationException {
		int l = hexData.length();
		if(l % 2 == 1)throw new OtpGenerationException("Hex string length must be factor of 2.");
		byte[] data = new byte[l/2];
		int val = 0;
		for(int i=0;i<l/2;i++){
			val = Integer.valueOf(hexData.substring(2*i, 2*i+2),16);
			data[i] = (byte) val;
		}
		
		return data;
	}
	
	private String executeDigitPower(int digits, byte[] ret){
		int offset = 0;
		String result = "";
		// The low four bits of the last byte pick an offset from 0 to 15, so offset+3 stays inside
		// a 20-byte SHA-1 digest; masking the first byte with 0x7f keeps the 31-bit value
		// non-negative.
		offset = ret[ret.length-1] & 0xF;
		int binary = (ret[offset] & 0x7f) << 24 | (ret[offset+1] & 0xff) << 16 | (ret[offset+2] & 0xff) << 8
				| (ret[offset+3] & 0xff);
		// digits must be 0 to 9 to index DIGITS_POWER. With 6 digits, 1234567 gives 234567, and
		// 4567 becomes "004567" after zero padding.
		binary = binary % DIGITS_POWER[digits];
		result = Integer.toString(binary);
		while(result.length()<digits)
			result="0"+result;
		return result;
	}

}
