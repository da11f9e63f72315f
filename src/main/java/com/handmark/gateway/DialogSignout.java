/*
 * Dialog-style activity that asks whether to sign out the current user. Confirming shows a
 * progress indicator and starts a background thread that clears bookmarks, resets UserCache and
 * requests a new user from the server. On success with a non-empty user name it queues a favorites
 * update, and a successful update finishes the dialog. Each request that fails while the network
 * is connected queues a fresh runnable with one retry fewer, so a starting count of 3 allows up to
 * four attempts.
 */
package com.handmark.gateway;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.handmark.gateway.server.FavoritesRequest;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.util.Utils;

public class DialogSignout extends Activity 
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		// Requested before super.onCreate and setContentView, because window features must come
		// before content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sign_out);
        
        // Example: an empty user name gives the title "Sign out ?".
        StringBuilder text = new StringBuilder("Sign out ");
        text.append(UserCache.getInstance().getCurrentUser().getUser());
        text.append("?");
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(text);

        TextView cancel = (TextView)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				DialogSignout.this.finish();				
			}        	
        });

        TextView ok = (TextView)findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				findViewById(R.id.ab_progress).setVisibility(View.VISIBLE);
				// Runs off the main thread because request.run() finishes the server call before
				// its result is checked.
				new Thread(new CreateNewUserRunnable(3)).start();
			}        	
        });
    }
    
    class CreateNewUserRunnable implements Runnable
    {
	    MppNewUser request;
	    /**
	     * Retries left; at 0 a failure is final.
	     */
	    int mRetriesRemaining;
	    
	    public CreateNewUserRunnable(int nRetries)
	    {
	    	mRetriesRemaining = nRetries;
	    }
	    
		@Override
		public void run() 
		{
		    if (Diagnostics.getInstance().isEnabled(Log.INFO))
		    {
		    	Diagnostics.e("Utils", "CreateNewUserRunnable.run");
		    }
			// Bookmarks and the cached user are cleared before the request, so they are gone even
			// if it fails.
			GroupDataCache.getInstance().clearBookmarks();
			UserCache.reset();
			request = new MppNewUser(null, false, true);
		    request.run();
    	    if (request.isResponeError())
    	    {
                // Example: starting at 3, failures queue runnables with 2, 1 and 0, and the one at
                // 0 does not requeue; with no network no retry is queued and this runnable does
                // not finish the dialog.
                if (mRetriesRemaining > 0 && Utils.isNetworkConnected())
                {
                    Diagnostics.e("CreateNewUserRunnable", "request failed, retrying");
                    RunnableManager.getInstance().pushRequest(new CreateNewUserRunnable(mRetriesRemaining - 1));
                }	    		
    	    }
    	    else
    	    {
    	    	// A success with an empty user name finishes the dialog without updating
    	    	// favorites.
    	    	if (UserCache.getInstance().getCurrentUser().getUser().length() > 0)
    	    	{
    	    		 RunnableManager.getInstance().pushRequest(new UpdateFavoritesRunnable(3));
    	    	}
    	    	else
    	    	{
		            Diagnostics.e("Utils", "No user defined");
                    DialogSignout.this.finish();
    	    	}
    	    }
		}	    
    }

    class UpdateFavoritesRunnable implements Runnable
    {
	    FavoritesRequest request;
	    int mRetriesRemaining;
	    
	    public UpdateFavoritesRunnable(int retry)
	    {
	    	mRetriesRemaining = retry;
	    }
	    
		@Override
		public void run() 
		{
			request = new FavoritesRequest(null);
		    request.run();
    	    // Same retry rule as CreateNewUserRunnable, starting from 3.
    	    if (request.isResponeError())
    	    {
    	    	if (mRetriesRemaining > 0 && Utils.isNetworkConnected())
                {
                    Diagnostics.e("UpdateFavoritesRunnable", "request failed, retrying");
                    RunnableManager.getInstance().pushRequest(new UpdateFavoritesRunnable(mRetriesRemaining - 1));
                }	    		
    	    }
    	    else
    	    {
		        // The dialog closes only after favorites load successfully.
		        DialogSignout.this.finish();
    	    }
		}	    
    }

}
