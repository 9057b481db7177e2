/*
 * Names the activation channel that the help pages and the activation and QR data carry.
 */
package com.ixnolin.mobile.otpapp.exchange.dto;

public enum ChannelNameInAAServer {
	MODERN, CARD, CARD_SECOND
}
