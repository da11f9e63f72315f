/*
 * Shows a sign-up form with a username field, two email fields and two password fields, checks the
 * input locally, and sends it to the server as an MppSetUser request run on a new thread. The
 * create button's listener clears the three error labels and validates in a fixed order, stopping
 * at the first failure. If every check passes, it shows progress and starts the request with this
 * fragment as its progress callback. onFinishedProgress then routes a response error to the
 * username label, the email label or a dialog; success closes the fragment.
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
import android.widget.TextView;

import com.handmark.gateway.ChannelCaster;
import com.handmark.mmlib.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppSetUser;
import com.handmark.widget.SpannableLinkMovementMethod;

public class CreateAccountFragment extends BaseFragment implements ISupportProgress {
	private static final String TAG = "CreateAccountFragment";
	/**
	 * These error labels are looked up in layoutFragment and then used by both the create listener
	 * and onFinishedProgress, so they stay null until layoutFragment has run.
	 */
	private TextView tvUsernameError;
	private TextView tvPasswordError;
	private TextView  tvEmailError;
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
		theView = inflater.inflate(R.layout.createaccount_fragment, container, false);
		layoutFragment(theView);
		return theView;
	}
	
	@Override
	protected void onClickBack(View v) {
		finish();
	}
	
	
  
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Margins are recomputed against the fragment's current root view after each configuration
		// change.
		onSetMargins(getView());
	}

	@Override
	protected void layoutFragment(View screen) {
		super.layoutFragment(screen);
		setViewBackground(screen);
		// Screens whose smallest width is under 600 dp are locked to portrait; wider screens keep
		// whatever orientation they have.
		if (com.handmark.mpp.data.Configuration.getSwDp() < 600) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setTitlebarText("Create account");
		onSetMargins(screen);
		final TextView username = (TextView) screen.findViewById(R.id.username);
		final TextView  emailaddr = (TextView) screen.findViewById(R.id.emailaddress);
		final TextView  emailaddr2 = (TextView) screen.findViewById(R.id.emailaddress2);
		final TextView  password = (TextView) screen.findViewById(R.id.password);
		final TextView  password2 = (TextView) screen.findViewById(R.id.password2);
		tvUsernameError = (TextView) screen.findViewById(R.id.username_error);
		// The link movement method lets links inside error text, which is set later, respond to
		// taps.
		tvUsernameError.setMovementMethod(SpannableLinkMovementMethod.getInstance());
		tvPasswordError = (TextView) screen.findViewById(R.id.password_error);
		tvPasswordError.setMovementMethod(SpannableLinkMovementMethod.getInstance());
		tvEmailError = (TextView) screen.findViewById(R.id.emailaddress_error);
		tvEmailError.setMovementMethod(SpannableLinkMovementMethod.getInstance());
		 	
		// mDarkTheme comes from the base class and picks light text (242) for dark backgrounds or
		// near-black text (24) otherwise.
		if( mDarkTheme) {
	    	username.setTextColor(Color.rgb(242, 242, 242));
			emailaddr.setTextColor(Color.rgb(242, 242, 242));
			emailaddr2.setTextColor(Color.rgb(242, 242, 242));
			password.setTextColor(Color.rgb(242, 242, 242));
			password2.setTextColor(Color.rgb(242, 242, 242));
		} else {
	    	username.setTextColor(Color.rgb(24,24,24));
			emailaddr.setTextColor(Color.rgb(24,24,24));
			emailaddr2.setTextColor(Color.rgb(24, 24, 24));
			password.setTextColor(Color.rgb(24, 24, 24));
			password2.setTextColor(Color.rgb(24, 24, 24));
		}
		
		screen.findViewById(R.id.btn_create).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		        // The keyboard is hidden only when the input method is active, using the username
		        // field's window token.
		        if(imm.isActive())
		        	imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
				// Old errors are cleared before validating again, so only the first failing check
				// below is shown.
				tvUsernameError.setVisibility(View.GONE);
				tvPasswordError.setVisibility(View.GONE);
				tvEmailError.setVisibility(View.GONE);

				String strUsername = username.getText().toString();
				String strEmail1 = emailaddr.getText().toString();
				String strEmail2 = emailaddr2.getText().toString();
				String strPasswd1 = password.getText().toString();
				String strPasswd2 =  password2.getText().toString();;
				// Checks run in this order: username length, password length, password match,
				// email present, email match. For example, the username "bob" (3 characters) fails
				// here, and no password message appears even if the two passwords differ.
				if(strUsername.length() < 4) {
					tvUsernameError.setText("Username must be 4 or more characters");
					tvUsernameError.setVisibility(View.VISIBLE);
					return;
				} 
					if(strPasswd1.length() < 6 ) {
					tvPasswordError.setText("Invalid password");
					tvPasswordError.setVisibility(View.VISIBLE);
					return;
				}
				if(!strPasswd1.equals(strPasswd2)) {
					tvPasswordError.setText("Passwords do no match");
					tvPasswordError.setVisibility(View.VISIBLE);
					return;
				} 
				// Email is only required to be non-empty and equal to its copy; any format problem
				// comes back as a server response handled in onFinishedProgress.
				if(strEmail1.length()  == 0) {
					tvEmailError.setText("Invalid email address");
					tvEmailError.setVisibility(View.VISIBLE);
					return;
				}
				if(!strEmail1.equals(strEmail2)) {
					tvEmailError.setText("Email addresses do no match");
					tvEmailError.setVisibility(View.VISIBLE);
					return;
				} 
				// Progress stays on screen until the request reports back; the request gets this
				// fragment as its ISupportProgress callback and runs on its own thread.
				showUpdateProgress(true);
				MppSetUser ps = new MppSetUser(CreateAccountFragment.this);
				ps.setUsername(strUsername);
				ps.setPassword(strPasswd1);
				ps.setEmailaddress(strEmail1);
				new Thread(ps).start();
			}
		});
	}

	/**
	 * Nothing is done at start, because progress was already shown before the thread began.
	 */
	@Override
    public void onStartProgress(MppServerBase ps) {
    }
	
    /**
     * Returns without touching views when the fragment is no longer attached to an activity. On a
     * response error, progress is hidden and the message is matched case-insensitively. Text
     * containing "already in use" goes under the username, and text starting with "invalid email"
     * goes under the email. Anything else appears in a dialog with the completion code; for code 5
     * it reads "Error code=5. " followed by the response. Success closes the fragment.
     */
    @Override
    public void onFinishedProgress(final MppServerBase ps, final int completionCode) {
    	
    	// need to check to get passed timing window versus ui
    	if((getActivity() == null)) {
    		return;
    	}
    	
    	if(ps.isResponeError()) {
			hideUpdateProgress();
    		ChannelCaster.postRunnable(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					// The lowercase copy is used only for matching; the labels show the
    					// server's original text.
    					String errormessage = ps.getResponeString().toLowerCase();
    					if (errormessage.contains("already in use")) {
        					tvUsernameError.setText(ps.getResponeString());
    						tvUsernameError.setVisibility(View.VISIBLE);
    					} else if(errormessage.startsWith("invalid email")) {
        					tvEmailError.setText(ps.getResponeString());
    						tvEmailError.setVisibility(View.VISIBLE);
    					} else {
    						int errorCode = completionCode;
    						String responeString = ps.getResponeString();
    						new AlertDialog.Builder(getActivity()).setMessage("Error code=" + errorCode + ". " + responeString ).setPositiveButton("OK", null)
							.show();
    					}
    				} catch (Throwable e) {
    					Diagnostics.e(TAG, e);
    				}
    			}
    		});
    	} else {
    		finish();
    	}
    } 

}
