/*
 * Shows a screen with one checkbox that turns advertising opt-in on or off through
 * AdvertisingOptin. layoutFragment colors the two labels for the current theme, sets the checkbox
 * from AdvertisingOptin.isOptinEnabled, and then attaches a listener that calls optinIn or optOut
 * on every change.
 */
package com.handmark.gateway.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.handmark.mmlib.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.utils.AdvertisingOptin;

public class OptinFragment extends BaseFragment  {
	final private static String TAG = "OptinFragment";
    @Override
    public String getFragmentName() {
    	return TAG;
    }

	@Override
	public String TAG() {
		return TAG;
	}
	
	/**
	 * The public no-argument constructor lets the Android framework recreate the fragment.
	 */
	public OptinFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Diagnostics.v(TAG, "onCreateView");
		theView = inflater.inflate(R.layout.optin_fragment, container, false);
		layoutFragment(theView);
		return theView;
	}
	
    @Override
	protected void onClickBack(View v) {
    	finish();
	}
	
	@Override
	protected void layoutFragment(View screen) {
		super.layoutFragment(screen);
		setViewBackground(screen);
		// Screens whose smallest width is under 600 dp are locked to portrait.
		if (Configuration.getSwDp() < 600) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setTitlebarText("Mobile Advertising");
		onSetMargins(screen);
		TextView tv = (TextView) screen.findViewById(R.id.label1);
		if( mDarkTheme) 
			tv.setTextColor(Color.rgb(242, 242, 242));
		else
			tv.setTextColor(Color.rgb(24, 24, 24));

		tv = (TextView) screen.findViewById(R.id.label2);
		// label2 gets a muted grey (130–132 on dark, 97 on light) rather than the primary text
		// colors used for label1.
		if( mDarkTheme) 
			tv.setTextColor(Color.rgb(130, 131, 132));
		else
			tv.setTextColor(Color.rgb(97,97,97));


		CheckBox cb = (CheckBox) screen.findViewById(R.id.checkbox);
		// The saved state is applied before the listener is attached, so loading it triggers
		// neither optinIn nor optOut.
		cb.setChecked(AdvertisingOptin.isOptinEnabled());
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					AdvertisingOptin.optinIn();
				} else {
					AdvertisingOptin.optOut();
				}
				
			}
		});
	}


}
