/*
 * Declares a Retrofit endpoint that POSTs a LogConfigRequestDto to /logConfig and returns the
 * LogConfigResponseDto asynchronously through the callback.
 */
package com.ixnolin.mobile.otpapp.exchange.api;

import com.ixnolin.mobile.otpapp.exchange.dto.LogConfigRequestDto;
import com.ixnolin.mobile.otpapp.exchange.dto.LogConfigResponseDto;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface LogConfigApi {
	@POST("/logConfig")
	void retrieveLogConfig(@Body LogConfigRequestDto requestDto, Callback<LogConfigResponseDto> callback);
}
