/*
 * Declares the Retrofit endpoints for activating OTP generation. Each one POSTs an
 * OtpActivationRequestDto and hands the OtpActivationResponseDto to the given callback
 * asynchronously.
 */
package com.ixnolin.mobile.otpapp.exchange.api;

import com.ixnolin.mobile.otpapp.exchange.dto.OtpActivationRequestDto;
import com.ixnolin.mobile.otpapp.exchange.dto.OtpActivationResponseDto;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface ActivationApi {
	@POST("/otpAppServer/otpAppServer/activate")
	void retrieveActivation(@Body OtpActivationRequestDto requestDto, Callback<OtpActivationResponseDto> callback);

	/**
	 * Uses the same request and response types as retrieveActivation but posts to its own path.
	 */
	@POST("/otpAppServer/otpAppServer/activateSecondPassword")
	void activateCardSecondPassword(@Body OtpActivationRequestDto requestDto, Callback<OtpActivationResponseDto> callback);
}
