/*
 * Shows one page of the activation help for a channel, taking its text and image from a resource
 * name built from the channel and the 1-based page number. The arguments bundle holds the channel,
 * page and page count so they survive re-creation. On the last page a scan button appears. It asks
 * for camera permission through the host activity, which must be HelpPagerActivity, or opens the
 * QR scanner directly when permission is already granted.
 */
package com.ixnolin.mobile.otpapp.help;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnolin.mobile.otpapp.App;
import com.ixnolin.mobile.otpapp.R;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;

public class HelpPageFragment extends Fragment {
	private static final String ARG_POSITION = "ARG_POSITION";
	private static final String ARG_CHANNEL_NAME = "ARG_CHANNEL_NAME";
	private static final String ARG_COUNT = "ARG_COUNT";
	private TextView helpTextView;
	private ImageView helpImageView;
	private Button scanButton;

	private int position;
	private ChannelNameInAAServer channel;
	private int count;
	/**
	 * Request code shared with HelpPagerActivity.onRequestPermissionsResult, which matches on it
	 * to start the scanner after a grant.
	 */
	final static int CAMERA_REQUEST_PERMISSION_CODE = 1369;

	public static HelpPageFragment newInstance(ChannelNameInAAServer channel, int position, int count) {
		HelpPageFragment fragment = new HelpPageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CHANNEL_NAME, channel.name());
		// Stores the page as 1-based, so adapter index 0 becomes page 1; both the resource names
		// and the last-page test depend on this.
		args.putInt(ARG_POSITION, position + 1);
		args.putInt(ARG_COUNT, count);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			channel = ChannelNameInAAServer.valueOf(getArguments().getString(ARG_CHANNEL_NAME));
			position = getArguments().getInt(ARG_POSITION);
			count = getArguments().getInt(ARG_COUNT);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.help_fragment, container, false);
		initViews(rootView);
		showData();
		return rootView;
	}

	private void initViews(View rootView) {
		helpTextView = (TextView) rootView.findViewById(R.id.help_text_view);
		helpImageView = (ImageView) rootView.findViewById(R.id.help_image_view);
		scanButton = (Button) rootView.findViewById(R.id.scan_button);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check camera permission
				if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) {
					// The permission is requested on the activity, so the result goes to
					// HelpPagerActivity and not to this fragment.
					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.CAMERA},
							CAMERA_REQUEST_PERMISSION_CODE);
				} else {
					((HelpPagerActivity) getActivity()).startScanQRActivity();
				}
			}
		});
		// With count 3, the third adapter item has position 3 and gets the button; earlier pages
		// keep the visibility set in the layout.
		if (count == position)
			scanButton.setVisibility(View.VISIBLE);
	}

	private void showData() {
		helpTextView.setText(getResources().getIdentifier(getResourceName(), "string", App.getInstance().getPackageName()));
		helpImageView.setImageResource(getResources().getIdentifier(getResourceName(), "drawable", App.getInstance().getPackageName()));
	}

	/**
	 * For CARD on page 2 this returns "help_card_2", which serves for both the string and the
	 * drawable lookup.
	 */
	private String getResourceName() {
		String resourceName = "";
		switch (channel) {
			case MODERN:
				resourceName = "help_modern_" + position;
				break;
			case CARD:
				resourceName = "help_card_" + position;
				break;
			case CARD_SECOND:
				resourceName = "help_card_second_" + position;
				break;
		}
		return resourceName;
	}

}
