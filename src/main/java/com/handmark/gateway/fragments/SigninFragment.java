/*
 * Shows a sign-in form, checks the entered username and password locally, then sends them on a new
 * background thread through MppSetUser, with this fragment passed as its progress listener. The
 * result is handled in onFinishedProgress. A known server error is shown under the matching field,
 * with clickable text that opens the forgot-sign-in screen or a help page, and any other error
 * appears in a dialog. On success a favorites fetch is queued, and UpdateFavoritesRunnable closes
 * the screen when that fetch ends. Widgets are wired in layoutFragment only while btnCreate is
 * still null, and the action-bar button added there is removed again in onDestroyView.
 */
package com.handmark.gateway.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.gateway.ChannelCaster;
import com.handmark.gateway.FragmentActivity;
import com.handmark.gateway.WebViewActivity;
import com.handmark.gateway.server.FavoritesRequest;
import com.handmark.mmlib.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppSetUser;
import com.handmark.mpp.util.Utils;
import com.handmark.widget.SimpleClickableSpan;
import com.handmark.widget.SpannableLinkMovementMethod;

public class SigninFragment extends BaseFragment implements ISupportProgress
{
	private static final String TAG = "SigninFragment";
	
	/**
	 * Error label under the password field. Local checks fill it with plain text and server errors
	 * with clickable text, and it is hidden before every sign-in attempt and before leaving for
	 * the forgot-sign-in or help screen.
	 */
	private TextView tvPasswordError;
	private TextView tvUsernameError;
	
	@Override
	public String getFragmentName()
	{
		return TAG;
	}
	
	@Override
	public String TAG()
	{
		return TAG;
	}	

	@Override 
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) 
	{ 
		Diagnostics.v(TAG, "onCreateView");
		theView = inflater.inflate(R.layout.signin_fragment, container, false); 
		layoutFragment(theView);
		return theView; 
	}

	@Override
	public void onDestroyView()
	{
		// The action-bar container belongs to the activity, not to this fragment's view, so the
		// CREATE ACCOUNT button added in layoutFragment has to be removed here or it would stay in
		// the action bar after this view is gone.
		LinearLayout custom_icons_container = (LinearLayout)getActivity().findViewById(R.id.ab_custom_icons_container);
		if(custom_icons_container != null)
		{
			custom_icons_container.removeAllViews();
		}
		super.onDestroyView();
	}

	@Override
	protected void onClickBack(View v)
	{
		finish();		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only the margins are recomputed for the new configuration; the widgets are not rebuilt,
		// because btnCreate is already set.
		onSetMargins(getView());
	}
	
	/**
	 * Set only when the action-bar button is built, and it doubles as the flag that the one-time
	 * wiring in layoutFragment has run. If the activity has no action-bar container, btnCreate
	 * stays null and the whole wiring block runs again on the next layoutFragment call.
	 */
	private TextView btnCreate;
	@Override
	protected void layoutFragment(View screen)	
	{
		super.layoutFragment(screen);
		setViewBackground(screen);
		// Screens whose getSwDp value is below 600 are locked to portrait; wider ones keep
		// whatever orientation the activity allows.
		if (com.handmark.mpp.data.Configuration.getSwDp() < 600)
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setTitlebarText("Sign in");
		onSetMargins(screen);
		// do this only once
		if (btnCreate == null)
		{
			final TextView username = (TextView) screen.findViewById(R.id.username);
			final TextView password = (TextView) screen.findViewById(R.id.password);
			TextView message = (TextView)screen.findViewById(R.id.signin_text);
			tvUsernameError = (TextView)screen.findViewById(R.id.username_error);
			tvUsernameError.setMovementMethod(SpannableLinkMovementMethod.getInstance());
			tvPasswordError = (TextView)screen.findViewById(R.id.password_error);
			tvPasswordError.setMovementMethod(SpannableLinkMovementMethod.getInstance());
			
			// Field and intro text are near white on the dark theme and near black otherwise.
			if (mDarkTheme)
			{
				username.setTextColor(Color.rgb(242, 242, 242));
				password.setTextColor(Color.rgb(242, 242, 242));
				message.setTextColor(Color.rgb(242, 242, 242));
			}
			else
			{
				username.setTextColor(Color.rgb(24, 24, 24));
				password.setTextColor(Color.rgb(24, 24, 24));
				message.setTextColor(Color.rgb(24, 24, 24));
			}

			LinearLayout custom_icons_container = (LinearLayout)getActivity().findViewById(R.id.ab_custom_icons_container);
			if(custom_icons_container != null)
			{
				// The same 8 dp padding goes on both the clickable frame and the label inside it,
				// and the frame is given a fixed height of 48 dp.
				int padding = Utils.getDIP(8.0);
				FrameLayout button = new FrameLayout(getActivity());
				button.setPadding(padding, padding, padding, padding);
				button.setBackgroundResource(R.drawable.borderless_button_bg);
	
				btnCreate = new TextView(getActivity());
				btnCreate.setText("CREATE ACCOUNT");
				btnCreate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				btnCreate.setTextColor(Color.WHITE);
				btnCreate.setPadding(padding, padding, padding, padding);
				button.addView(btnCreate);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						Utils.getDIP(48.0));
				custom_icons_container.addView(button, lp);
		
				button.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent(v.getContext(), FragmentActivity.class);
						intent.putExtra("fragment-type", "createaccount");
						startActivity(intent);
						finish();
					}
				});
			}
			
			View button_signin = screen.findViewById(R.id.btn_signin);
			button_signin.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden only if the input method is active; the username
					// field supplies the window token.
					if ( imm.isActive() )
					{
						imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
					}
					
					tvUsernameError.setVisibility(View.GONE);
					tvPasswordError.setVisibility(View.GONE);					
					
					// Checks run in order and only the first failure is shown. A 3-character
					// username shows only the username error, even if the password is also short.
					// A 4-character username with a 5-character password shows "Invalid password".
					if (username.getText().length() < 4)
					{
						tvUsernameError.setText("Username must be 4 or more characters");
						tvUsernameError.setVisibility(View.VISIBLE);
					}
					else if (password.getText().length() < 6)
					{
						tvPasswordError.setText("Invalid password");
						tvPasswordError.setVisibility(View.VISIBLE);
					}
					else
					{
						// Progress is shown before the request starts, and onFinishedProgress
						// hides it again only on the error path.
						showUpdateProgress(true);	
	
						MppSetUser ps = new MppSetUser(SigninFragment.this);
						ps.setUsername(username.getText().toString());
						ps.setPassword(password.getText().toString());
						ps.setLoginMode();

						// The request runs on its own new thread rather than on the UI thread, and
						// it reports back through this fragment's onFinishedProgress.
						new Thread(ps).start();
					}
				}
			});		
			
			SpannableStringBuilder sb = new SpannableStringBuilder("Sign in to your account to sync your favorites across devices. ");
			TextView tv = (TextView)screen.findViewById(R.id.signin_text);
			
			tv.setMovementMethod(SpannableLinkMovementMethod.getInstance());
			tv.setText(sb);

			// Posted through ChannelCaster to run 100 ms later, after layoutFragment has returned,
			// so the username field takes focus and the keyboard is forced open once the view is
			// in place.
			ChannelCaster.postRunnable(new Runnable() {
	            public void run() 
	            {
	    			username.requestFocus(View.FOCUS_DOWN);
	    			InputMethodManager imm = (InputMethodManager) 
	    					getActivity().getSystemService(
	    					Context.INPUT_METHOD_SERVICE);
	    			imm.showSoftInput(username, InputMethodManager.SHOW_FORCED);
	            }
	        }, 100);
		}
	}	

	/**
	 * Opens the forgot-sign-in screen through FragmentActivity's fragment-type extra and clears
	 * both error labels. The clickable text in the invalid-password error leads here.
	 */
	private void showForgotSignin(Context context) 
	{
		Intent intent = new Intent(context, FragmentActivity.class);
		intent.putExtra("fragment-type", "forgotsignin");
		
		tvUsernameError.setVisibility(View.GONE);
		tvPasswordError.setVisibility(View.GONE);					
		startActivity(intent);
	}

	/**
	 * Opens the support page in WebViewActivity and clears both error labels. The clickable text
	 * in the unknown-user error leads here.
	 */
	private void showHelp(Context context) 
	{
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("url", "http://support.example/forums/20851154"); 
		startActivity(intent); 
		tvUsernameError.setVisibility(View.GONE);
		tvPasswordError.setVisibility(View.GONE);					
	}

	@Override
	public void onStartProgress(MppServerBase ps) {}

	@Override
	public void onFinishedProgress(final MppServerBase ps, final int completionCode)
	{
		// Returns without touching any views once the fragment is detached or its activity is
		// finishing, because the result can arrive after the user has left.
		if(getActivity() == null || getActivity().isFinishing())
			return;
		
		// On error, progress is hidden and the message is shown through a runnable posted with
		// ChannelCaster. Otherwise a favorites refresh with 3 retries is queued.
		if ( ps.isResponeError() )
		{
			hideUpdateProgress();
			ChannelCaster.postRunnable(new Runnable() {
	            public void run() 
	            {
	    			try
	    			{
	    				// Lowercasing makes the prefix match case-insensitive. "Invalid Password
	    				// for x" takes the first branch, "Unknown user" takes the second, and
	    				// anything else goes to the dialog. A null response string throws here and
	    				// is only logged by the catch below.
	    				String errormessage = ps.getResponeString().toLowerCase(); 
	    				if (errormessage.startsWith("invalid password"))
	    				{
	    					SpannableStringBuilder sb = new SpannableStringBuilder("Incorrect password for user. ");
	    					// start marks where the link text begins, so bold, underline and the
	    					// click handler cover only "Did you forget it?" (offsets 29 to 47),
	    					// not the lead sentence.
	    					int start = sb.length();
	    					sb.append("Did you forget it?");
	    					sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), 0); 
	    					sb.setSpan(new UnderlineSpan(), start, sb.length(), 0);
	    					SimpleClickableSpan clickable = new SimpleClickableSpan(sb.subSequence(start, sb.length()).toString()) 
	    					{
								@Override
								public void onClick(View v) 
								{
									showForgotSignin(v.getContext());
								}
	    					};
		    				sb.setSpan(clickable, start, sb.length(), 0);
	    					tvPasswordError.setText(sb);
	    					tvPasswordError.setVisibility(View.VISIBLE);
	    				}
	    				else if (errormessage.startsWith("unknown user"))
	    				{
	    					SpannableStringBuilder sb = new SpannableStringBuilder("Username not found. ");
	    					// Same span layout as the password case: the lead text "Username not
	    					// found. " is 20 characters, so the styled and clickable "Need help?"
	    					// covers offsets 20 to 30.
	    					int start = sb.length();
	    					sb.append("Need help?");
	    					sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), 0); 
	    					sb.setSpan(new UnderlineSpan(), start, sb.length(), 0);
		    				SimpleClickableSpan clickable = new SimpleClickableSpan(sb.subSequence(start, sb.length()).toString()) 
		    				{
								@Override
								public void onClick(View v) 
								{
									showHelp(v.getContext());
								}
		    				};
		    				sb.setSpan(clickable, start, sb.length(), 0);
	    					tvUsernameError.setText(sb);
	    					tvUsernameError.setVisibility(View.VISIBLE);					
	    				}
	    				else
	    				{
	    					// Any unrecognized error goes to a modal dialog showing the completion
	    					// code passed to onFinishedProgress and the response text in its
	    					// original case.
	    					int errorCode = completionCode;
		    				String responeString = ps.getResponeString();
		    				new AlertDialog.Builder(getActivity())
		    					.setMessage("Error code=" + errorCode + ". " + responeString)
		    					.setPositiveButton("OK", null)
		    					.show();
	    				}
	    			}
	    			catch(Exception e)
	    			{
	    				Diagnostics.e(TAG, e);
	    			}					
	            }
			});			
		}
		else
		{
			// Sign-in succeeded, so the screen stays open while the favorites list is fetched in
			// the background.
			RunnableManager.getInstance().pushRequest(new UpdateFavoritesRunnable(3));
		}
	}

	/**
	 * Runs FavoritesRequest synchronously on whatever thread RunnableManager uses. On error, a new
	 * instance is queued with one fewer retry, but only while the network is connected. A starting
	 * count of 3 gives at most 4 attempts. The sign-in screen is finished after a successful
	 * fetch, or once the retries are spent or the network is gone.
	 */
	class UpdateFavoritesRunnable implements Runnable
	{
		/**
		 * Rebuilt on every attempt, so each retry sends a fresh request.
		 */
		FavoritesRequest ps;
		int mRetriesRemaining;
		public UpdateFavoritesRunnable(int numRetries)
		{
			mRetriesRemaining = numRetries;
		}
		@Override
		public void run()
		{
			ps = new FavoritesRequest(null);
			ps.run();
			if(ps.isResponeError())
			{
				// Each retry is a new runnable pushed to RunnableManager again, with no delay
				// between attempts. If the network is lost, the chain ends early even when retries
				// remain.
				if(mRetriesRemaining > 0 && Utils.isNetworkConnected())
				{
					Diagnostics.e("UpdateFavoritesRunnable", "request failed, retrying");
					RunnableManager.getInstance().pushRequest(new UpdateFavoritesRunnable(mRetriesRemaining - 1));
				}
				else
				{
					// The sign-in itself succeeded, so the screen closes once no retry is left.
					finish();
				}
			}
			else
			{
				// A successful fetch closes the screen right away.
				finish();				
			}
		}		
	}
}
