/*
 * Single-fragment host that picks a sign-in, forgot-sign-in, create-account, about or opt-in
 * fragment from the intent's "fragment-type" extra and attaches it to the view_frame container,
 * without sliding and without clearing the back stack. A missing or unrecognized type leaves the
 * frame empty.
 */
package com.handmark.gateway;

import android.content.Intent;
import android.os.Bundle;

import com.handmark.gateway.fragments.AboutFragment;
import com.handmark.gateway.fragments.BaseFragment;
import com.handmark.gateway.fragments.CreateAccountFragment;
import com.handmark.gateway.fragments.ForgotSigninFragment;
import com.handmark.gateway.fragments.OptinFragment;
import com.handmark.gateway.fragments.SigninFragment;
import com.handmark.mmlib.R;

public class FragmentActivity extends BaseFragmentActivity {

	/**
	 * The layout id is set here because BaseFragmentActivity.onCreate reads it once to set the
	 * content view.
	 */
	public FragmentActivity() {
		super();
		setActivityLayoutId(R.layout.fragment_activity);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Intent intent = getIntent();
		String fragmentType = intent.getStringExtra("fragment-type");
		BaseFragment fragment = null;
		if (fragmentType != null) {
			if (fragmentType.equals("signin")) {
				fragment = new SigninFragment();
			} else if (fragmentType.equals("forgotsignin")) {
				fragment = new ForgotSigninFragment();
			} else if (fragmentType.equals("createaccount")) {
				fragment = new CreateAccountFragment();
			} else if (fragmentType.equals("about")) {
				fragment = new AboutFragment();
			}  else if (fragmentType.equals("optin")) {
				fragment = new OptinFragment();
			}			
		}
		
		if (fragment != null) {
			// The view_frame container exists only after super.onCreate has set the layout.
			attachFragment(fragment, R.id.view_frame, false, false);
		}
	}
	
	@Override
	protected boolean onBackKeyPressed() {		        	
	    finish();
		return true;
	}
}
