/*
 * Signed-in user whose name and password are restored from default SharedPreferences, either on
 * construction or when set directly.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.handmark.mpp.debug.Diagnostics;

public class MppCurrentUser extends MppUser {
	private static final String TAG = "MppCurrentUser";

	private static final String USERNAME = "user";
	private static final String PASSWORD = "pw";

	private String mPassword;

	public MppCurrentUser() {
		Diagnostics.w(TAG, "attempt to restore user");
		restore();
		Diagnostics.w(TAG, "user is "+mUser);
	}
	
	public MppCurrentUser( String user, String pw ) {
		Diagnostics.w(TAG, "attempt to restore user");
		mUser = user;
		mPassword = pw;
		Diagnostics.w(TAG, "user is "+mUser);
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public boolean isAnonymous() {
		// A name starting with "-" marks an anonymous account; mUser must be non-null here.
		return mUser.startsWith("-");
	}

	/**
	 * Clears the stored name, password and three profile keys. The edit is written through
	 * SharedPreferencesCompat, which uses apply() or commit() depending on the platform version.
	 */
	public void removeOldPrefs() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(USERNAME);
			editor.remove(PASSWORD);
			editor.remove("email");
			editor.remove("bio");
			editor.remove("iconurl");

			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * Missing keys become empty strings. With no application context, the fields stay unchanged.
	 */
	public void restore() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			mUser = prefs.getString(USERNAME, "");
			mPassword = prefs.getString(PASSWORD, "");
		}
	}
}
