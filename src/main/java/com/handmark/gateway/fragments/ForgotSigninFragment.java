/*
 * Collects an email address and sends a password-reminder request to the server as an MppSetUser
 * run on its own thread. layoutFragment wires the send button and posts a delayed step that
 * focuses the email field and forces the soft keyboard open. The result arrives in
 * onFinishedProgress, which hides progress and either shows the server's error text in a dialog or
 * closes the fragment. onDestroyView empties the activity's custom action-bar icon container
 * before the base teardown.
 */
package com.handmark.gateway.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.gateway.ChannelCaster;
import com.handmark.mmlib.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppSetUser;

public class ForgotSigninFragment extends BaseFragment implements ISupportProgress {
	private static final String TAG = "ForgotSigninFragment";
	private TextView btnSend;
    @Override
    public String getFragmentName() {
    	return TAG;
    }

	@Override
	public String TAG() {
		return TAG;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Diagnostics.v(TAG, "onCreateView");
		theView = inflater.inflate(R.layout.forgotsignin_fragment, container, false);
		layoutFragment(theView);
		return theView;
	}
	
    @Override
	public void onDestroyView() {
		// The icon container lives in the activity's layout, not this fragment's, so its views are
		// removed here if it exists.
		final LinearLayout custom_icons_container = (LinearLayout) getActivity().findViewById(R.id.ab_custom_icons_container);
		if (custom_icons_container !=  null) {
			custom_icons_container.removeAllViews();
		}
    	super.onDestroyView();
	}



	@Override
	protected void onClickBack(View v) {
		finish();
	}
	
	
    
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onSetMargins(getView());
	}
	
	@Override
	protected void layoutFragment(View screen) {
		super.layoutFragment(screen);
		setViewBackground(screen);
		onSetMargins(screen);
		// Screens whose smallest width is under 600 dp are locked to portrait; wider ones keep
		// their orientation.
		if (com.handmark.mpp.data.Configuration.getSwDp() < 600) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setTitlebarText("Forgot");

		if(btnSend == null) {
			final TextView emailaddr = (TextView) screen.findViewById(R.id.emailaddr);
			final TextView message = (TextView) screen.findViewById(R.id.message);
			
			// The theme flag picks light text (242) on dark backgrounds and near-black text (24)
			// otherwise, for both the field and the message.
			if( mDarkTheme) {
		    	emailaddr.setTextColor(Color.rgb(242, 242, 242));
		    	message.setTextColor(Color.rgb(242, 242, 242));
			} else {
		    	emailaddr.setTextColor(Color.rgb(24,24,24));
		    	message.setTextColor(Color.rgb(24,24,24));
			}
			
			
			screen.findViewById(R.id.btn_send).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
			        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			        if(imm.isActive())
			        	imm.hideSoftInputFromWindow(emailaddr.getWindowToken(), 0);
			        // Only emptiness is checked; an empty field shows an OK dialog and no request
			        // is sent.
			        if(emailaddr.getText().length() == 0) {
			        	new AlertDialog.Builder(getActivity()).setMessage("Enter a valid email address" ).setPositiveButton("OK", null).show();
			        }
			        else {
			        	showUpdateProgress(true);
				        MppSetUser ps = new MppSetUser(ForgotSigninFragment.this);
				        // Unlike account creation, no username or password is set; the reminder
				        // call and the email are the only inputs to the request.
				        ps.setPasswordReminder();
				        ps.setEmailaddress(emailaddr.getText().toString());
				        new Thread(ps).start();
			        }
				}
			});
			// The runnable is posted with a delay argument of 100; it focuses the email field and
			// requests the keyboard with SHOW_FORCED.
			ChannelCaster.postRunnable(new Runnable() {
				@Override
				public void run() {
					emailaddr.requestFocus(View.FOCUS_DOWN);
			        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.showSoftInput(emailaddr, InputMethodManager.SHOW_FORCED);
				}
			}, 100);
		}
	}

	@Override
    public void onStartProgress(MppServerBase ps) {
   }
	
    /**
     * Returns early when the fragment is detached or its activity is finishing. Progress is hidden
     * in both outcomes. An error shows the server's response text in an OK dialog, and success
     * closes the fragment. Exceptions raised here are logged, not rethrown.
     */
    @Override
    public void onFinishedProgress(final MppServerBase ps, int completionCode) {
    	// need to check to get passed timing window versus ui
    	if((getActivity() == null) || (getActivity().isFinishing())) {
    		return;
    	}
    	try {
			hideUpdateProgress();
    		if(ps.isResponeError()) {
        		ChannelCaster.postRunnable(new Runnable() {
        			@Override
        			public void run() {
    					new AlertDialog.Builder(getActivity()).setMessage(ps.getResponeString()).setPositiveButton("OK", null).show();
        			}
        		});
        	} else {
        		finish();
        	}
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
    } 

}
