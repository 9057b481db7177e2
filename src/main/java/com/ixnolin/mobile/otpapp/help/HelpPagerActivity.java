/*
 * Hosts the swipeable help pages for the channel in the inherited channelName field, with a circle
 * indicator tied to the pager. The page count comes from a per-channel integer resource and is
 * passed with the channel to HelpPagerAdapter. Camera permission results from the help page's scan
 * button arrive here. A grant, or a permission already held, leads to startScanQRActivity, which
 * passes the channel on to the scanner.
 */
package com.ixnolin.mobile.otpapp.help;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixnolin.mobile.otpapp.ActivationActivity;
import com.ixnolin.mobile.otpapp.R;
import com.ixnolin.mobile.otpapp.ScanQRActivity;

import me.relex.circleindicator.CircleIndicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpPagerActivity extends ActivationActivity {
	private static final Logger logger = LoggerFactory.getLogger(HelpPagerActivity.class);
	private PagerAdapter adapter;
	private ViewPager helpViewPager;
	private CircleIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("HelpPagerActivity created.");
		setContentView(R.layout.help_activity);
		initObjects();
	}

	private void initObjects() {
		helpViewPager = (ViewPager) findViewById(R.id.help_view_pager);
		indicator = (CircleIndicator) findViewById(R.id.indicator);
		adapter = new HelpPagerAdapter(getSupportFragmentManager(), getHelpCount(), channelName);
		helpViewPager.setAdapter(adapter);
		indicator.setViewPager(helpViewPager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.debug("HelpPagerActivity Resumed.");
	}

	@Override
	protected void onPause() {
		super.onPause();
		logger.debug("HelpPagerActivity Paused.");

	}

	@Override
	public void onBackPressed() {
		// Back moves to the previous page and leaves the activity only from the first page.
		if (helpViewPager.getCurrentItem() == 0)
			super.onBackPressed();
		else
			helpViewPager.setCurrentItem(helpViewPager.getCurrentItem() - 1);
	}

	/**
	 * Each channel reads its own integer resource; this count sets how many pages exist and so
	 * which page shows the scan button.
	 */
	private int getHelpCount() {
		int helpCount = 0;
		switch (channelName) {
			case CARD:
				helpCount = getResources().getInteger(R.integer.card_help_number);
				break;
			case CARD_SECOND:
				helpCount = getResources().getInteger(R.integer.card_second_help_number);
				break;
			case MODERN:
				helpCount = getResources().getInteger(R.integer.modern_help_number);
				break;
		}
		return helpCount;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case HelpPageFragment.CAMERA_REQUEST_PERMISSION_CODE:
				// A denial or an empty result leaves the user on the help page with nothing
				// started.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startScanQRActivity();
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Package-private so HelpPageFragment can call it; the channel goes to the scanner under the
	 * "CHANNEL_NAME" extra key.
	 */
	void startScanQRActivity() {
		Intent intent = new Intent(HelpPagerActivity.this, ScanQRActivity.class);
		intent.putExtra("CHANNEL_NAME", channelName);
		startActivity(intent);
	}


}
