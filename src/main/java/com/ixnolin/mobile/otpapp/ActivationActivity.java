/*
 * Shows the activation screen for one channel. The channel is read from the "CHANNEL_NAME" extra
 * when the activity is created or given a new intent, and each resume sets the window title to
 * match that channel.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.os.Bundle;

import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;

public class ActivationActivity extends BaseActivity {

    protected ChannelNameInAAServer channelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelName = (ChannelNameInAAServer) getIntent().getSerializableExtra("CHANNEL_NAME");
    }

    @Override
    protected void onResume() {
        super.onResume();

            switch (channelName) {
                case MODERN:
                    setTitle(R.string.modern_activation_title);
                    break;
                case CARD:
                    setTitle(R.string.card_activation_title);
                    break;
                case CARD_SECOND:
                    setTitle(R.string.card_second_activation_title);
                    break;
            }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the field here means the onResume that follows a new intent titles the screen
        // for the new channel, not the old one.
        channelName = (ChannelNameInAAServer) intent.getSerializableExtra("CHANNEL_NAME");
    }
}
