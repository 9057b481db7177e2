/*
 * Supplies the help pager with a fixed number of HelpPageFragment pages for one channel, creating
 * each page on demand from its zero-based index together with the total count.
 */
package com.ixnolin.mobile.otpapp.help;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;

public class HelpPagerAdapter extends FragmentStatePagerAdapter {

	private int count;
	private ChannelNameInAAServer channel;

	public HelpPagerAdapter(FragmentManager fm, int count, ChannelNameInAAServer channel) {
		super(fm);
		this.count = count;
		this.channel = channel;
	}

	@Override
	public Fragment getItem(int position) {
		// Passing count lets the fragment tell whether it is the last page.
		return HelpPageFragment.newInstance(channel, position, count);
	}

	@Override
	public int getCount() {
		return count;
	}
}
