/*
 * Persists app-wide settings in one private SharedPreferences file named "app_settings", reached
 * through a lazily created AppSettings singleton. Nearly every instance accessor first asks
 * Configuration for the application context and either skips the write or returns a default when
 * it is null. Server-sent behavior attributes are copied into the same file by
 * handleBehaviorAttributes under their own names, and accessors such as upgrade_clear_cache or
 * getTermsConditionsLink read them back, falling back to Configuration when nothing was stored.
 * The active channel and distribution are also cached in instance fields after the first read, and
 * the static env and simple-pref helpers use the same preferences file with no null check on the
 * context.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.handmark.mpp.common.Base64;
import com.handmark.mpp.common.Base64DecoderException;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class AppSettings
{
    private static final String AUTH_TOKEN = "auth_t";
    private static final String AUTH_WL = "wl";
    private static final String AUTH_USERNAME = "auth_user";
    private static final String AUTH_PASSWORD = "auth_pw";
    private static final String TC_ACCEPTED = "tc_accepted";
    private static final String ROOTTOKEN = "root_token";
    private static final String USER_AUTHORIZED = "last_updated";
    /**
     * Prefix stored in front of every root token by setRootToken, and also the value getRootToken
     * returns when none was ever saved.
     */
    private static final String EMPTY_TOKEN = "-1,";
    private static final String APP_LAUNCH_COUNT = "launch_count";
    private static final String RECENTLYVIEWED = "recentlyviewed";
    private static final String ACTIVECHANNEL = "activechannel";
    private static final String distribution = "distribution";
    private static final String THEME = "theme";
    private static final String PREFS_NAME = "app_settings";
    private static final String VERSION_CODE = "version_code"; 
    
    public static final String b_flurry_partnerid = "flurry_partnerid";
    public static final String b_productid = "prodID";
    //terms and conditions
    public static final String b_tc_about_enabled = "tc_aboutEnabled";
    public static final String b_tc_link = "tc_link";
    public static final String b_upgrade_clear_cache = "upgrade_clear_cache";
    public static final String b_upgrade_reset_user = "upgrade_reset_user";
   
    /**
     * Attribute names that handleBehaviorAttributes looks for. A value found for one of these
     * names is stored in the preferences under that same name.
     */
    private String strBehaviors[] = {b_productid, b_tc_about_enabled, b_tc_link, b_flurry_partnerid, b_upgrade_clear_cache, b_upgrade_reset_user };
    
    private static String TAG = "AppSettings";
    
    /**
     * Guards only the singleton creation in getInstance. The shared preferences cache and the
     * instance fields are not covered by it.
     */
    private static Object csLock = new Object();

    private static AppSettings mInstance = null;
    
    public static enum Themes {day, night};
    
    /**
     * Filled on the first getSharedPreferences call and reused from then on, so the context passed
     * to later calls is ignored.
     */
    private static SharedPreferences mSharedPrefs = null;
    
    private String mActiveChannel = null;
    private String mDistribution = null;
    
    /**
     * Hands back the same SharedPreferences object for the whole process. Any context can open the
     * "app_settings" file, and MODE_PRIVATE keeps it readable only by this app.
     */
    public static SharedPreferences getSharedPreferences(Context context)
    {
        if (mSharedPrefs == null) {
            mSharedPrefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        }       // end if()
        
        return mSharedPrefs;
    }       // end getSharedPreferences()
    
    
    /**
     * Protected so that code outside the package and its subclasses goes through getInstance and
     * gets the one shared instance.
     */
    protected AppSettings()
    {
        
    }
    
    public static AppSettings getInstance()
    {
        // Both the check and the creation happen under csLock, so two threads calling at once
        // still build only one instance.
        synchronized(csLock) {
            if (mInstance == null) // check if our hidden variable is null
                mInstance = new AppSettings(); // initialize the singleton
            
        } // end synchronized
        
        return mInstance;
    }
    
    
    /**
     * Each supported behavior is handled in one of two ways. A non-empty global attribute is
     * stored in the preferences. Otherwise the indexed attributes name_0, name_1, and so on are
     * read until one is missing, and each is applied to a single bookmark. All the preference
     * writes share one editor and are applied once at the end. With no application context,
     * nothing is done at all.
     */
    public void handleBehaviorAttributes(GroupDataCache data, Attributes atts)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
        
            for (int i = 0; i < strBehaviors.length; i++) {
                String b_name = strBehaviors[i];
                String b_value = atts.getValue(b_name);
            
                // A global attribute that is present but empty is treated like a missing one, so
                // the indexed form is checked instead.
                if ((b_value == null) || (b_value.length() <= 0)) {
                    // no global value: look for indexed "name_N" attributes of the form "path,value"
                    // that apply the behavior to a single bookmark
                    int j = 0;
                    while (true) { 
                        String b_namevalue = b_name + "_" + j;
                        b_value = atts.getValue(b_namevalue);
                        
                        // j is increased before the null check, so a "continue" further down still
                        // moves on to the next index and the loop cannot spin on the same
                        // attribute.
                        j++;
                        if (b_value == null) { break; }
                    
                        // An indexed value with no comma, or one that splits into anything other
                        // than exactly two parts, is skipped. For example, "news/top,1" sets value
                        // 1 on the bookmark at path news/top, while "a,b,c" is ignored.
                        if (b_value.contains(",")) {
                            String queryname = null;
                            String namevalues[] = b_value.split(",");
                            if (namevalues.length == 2) {
                                queryname = namevalues[0];
                                b_value = namevalues[1];

                                String bookmarkid = data.getBookmarkIdFromPath(queryname);
                                // A path that does not resolve to a bookmark id gives an empty
                                // string here, and that entry is skipped.
                                if (bookmarkid.length() <= 0) { continue; }
                                
                                Bookmark bookmark = data.getBookmarkById(bookmarkid);
                                if (bookmark != null) {
                                    Diagnostics.e(TAG, "Bookmark behavior id=" + bookmarkid + " " + b_name + "=" + b_value);
                                    // Bookmark-level values go only onto the bookmark object. They
                                    // are never written to the preferences, so the preference
                                    // accessors do not see them.
                                    bookmark.setProperty(b_name, b_value);
                                }
                            }
                        
                        }
                    } // end while()
                } else {
                	Diagnostics.i(TAG, b_name + "=" + b_value);
                    editor.putString(b_name, b_value);
                }
            
            } // end for()
        
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }       // end handleBehaviorAttributes()
    
    
    /**
     * Reads the "referrer" key. This class never writes that key, and it returns "" when the key
     * or the context is missing.
     */
    public String getReferrer()
    {
        String strReferrer = "";
        Context context = Configuration.getApplicationContext();
        if (context != null) {     
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            strReferrer = settings.getString("referrer", "");
        }
        
        return strReferrer;
    }
    
    
    /**
     * The id is stored as Base64 under "twid". A stored value that cannot be decoded gives back ""
     * instead of an exception, as does a missing value or a missing context.
     */
    public String getTwitterId()
    {
        String b64Tw = "";
        Context context = Configuration.getApplicationContext();
        if (context != null) {     
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            b64Tw = settings.getString("twid", "");
            String twid = "";
            if (b64Tw.length() > 0) {
                try {
                    // Decoded with the platform default charset, which matches the getBytes() call
                    // in setTwitterId.
                    twid = new String(Base64.decode(b64Tw));
                } catch (Base64DecoderException e) {
                    twid = "";
                }
            } 
                
            b64Tw = twid;
        }
        
        return b64Tw;
    }
    
    public void setTwitterId(String twid)
    {
        // Null or empty ids are ignored, so this setter cannot clear an id that was already
        // stored.
        if ((twid == null) || (twid.length() == 0)) { return; }
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            

            String twidBase64 = Base64.encode(twid.getBytes());
            editor.putString("twid", twidBase64);
            
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }
    
    
    /**
     * Works like getTwitterId but uses the "emad" key. It returns the decoded address, or "" if
     * the value is missing, cannot be decoded, or there is no context.
     */
    public String getEmailAddress()
    {
        String b64Em = "";
        Context context = Configuration.getApplicationContext();
        if (context != null) {
           
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            b64Em = settings.getString("emad", "");
            String email = "";
            if (b64Em.length() > 0) {
                try {
                    email = new String(Base64.decode(b64Em));
                } catch (Base64DecoderException e) {
                    email = "";
                }
            } 
                
            b64Em = email;
        }
        
        return b64Em;
    }
    
    public void setEmailAddress(String email)
    {
        // Null or empty addresses are ignored, so a stored address cannot be cleared through this
        // method.
        if ((email == null) || (email.length() == 0)) { return; }
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            

            String emailBase64 = Base64.encode(email.getBytes());
            editor.putString("emad", emailBase64);
            
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }
    
    
    /**
     * Reads the "prodID" key, which is the b_productid behavior that handleBehaviorAttributes
     * writes. It returns "" when nothing is stored.
     */
    public String getProductid()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            String productid = settings.getString("prodID", "");
            if (productid.length() > 0) { return productid; }
        }
        
        return "";
    }

    public void setRootToken(String strToken)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            
            // The stored value is always the "-1," prefix plus the token. For example, token "abc"
            // is saved as "-1,abc", and a null token is saved as "-1,null".
            editor.putString(ROOTTOKEN, EMPTY_TOKEN + strToken);
            SharedPreferencesCompat.apply(editor);
        } // end if()
        
    }
    
    
    public String getRootToken()
    {
        String strToken = "";
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            // Returns the stored string with its prefix still attached. If no token was ever set,
            // only the bare prefix "-1," comes back.
            strToken = settings.getString(ROOTTOKEN, EMPTY_TOKEN);
        } // end if()
        
        return strToken;
    }
    
    
    /**
     * The value is saved under the key "last_updated". getUserAuthorized reads it back.
     */
    public void setUserAuthorized(String lastUpdated)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putString(USER_AUTHORIZED, lastUpdated);
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }
    
    
    public String getUserAuthorized()
    {
        // "0" is returned both when nothing was stored and when there is no context.
        String lastUpdated = "0";
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            lastUpdated = settings.getString(USER_AUTHORIZED, lastUpdated);
        } // end if()
        
        return lastUpdated;
    }
    
    
    /**
     * Resolved once per instance and then cached. The first stored value wins: if the preferences
     * are empty, the value from Configuration is saved there, so later launches keep it even if
     * Configuration changes. With no context, Configuration is used but nothing is saved.
     */
    public String getDistribution()
    {
        if (mDistribution == null) {
            Context context = Configuration.getApplicationContext();
            if (context != null) {
            	SharedPreferences settings = AppSettings.getSharedPreferences(context);
            	mDistribution = settings.getString(distribution, "");

            	if (mDistribution.length() == 0) {
            		SharedPreferences.Editor editor = settings.edit();
        			mDistribution = Configuration.getDistribution();
            		editor.putString(distribution, mDistribution);
            		SharedPreferencesCompat.apply(editor);
            	}
            }
            else
            	mDistribution = Configuration.getDistribution();
       }
       
       return mDistribution;
    }
    
    
    /**
     * Only the stored string "1" means true. Any other non-empty value, such as "0" or "yes",
     * means false. An empty or missing value falls back to Configuration.upgrade_clear_cache().
     */
    public boolean upgrade_clear_cache()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            String flag = settings.getString(AppSettings.b_upgrade_clear_cache, "");
            if (flag.length() > 0) { return flag.equals("1"); }
        } 
        
        return Configuration.upgrade_clear_cache();
    }      
    
    
    /**
     * Same rule as upgrade_clear_cache, applied to the upgrade_reset_user behavior. Stored "1"
     * means true, any other non-empty value means false, and otherwise Configuration decides.
     */
    public boolean upgrade_reset_user()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            String flag = settings.getString(AppSettings.b_upgrade_reset_user, "");
            if (flag.length() > 0) { return flag.equals("1"); }
        } 
        
        return Configuration.upgrade_reset_user();
    }
    
    
    /**
     * Returns the partner id that was set by a server behavior if one is stored. Otherwise it uses
     * the id from Configuration.
     */
    public String flurry_partnerid()
    {
        String partnerid = null;
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            partnerid = settings.getString(AppSettings.b_flurry_partnerid, "");
            if (partnerid.length() > 0) { return partnerid; }
        } 
        
        partnerid = Configuration.flurry_partnerid();
        
        return partnerid;
    }
    
    
    /**
     * Builds a new comma-separated list with the given id first, followed by the previous entries
     * in their old order. Duplicates and the old copy of the new id are dropped. Example: the
     * stored list "b,a,c" plus id "a" becomes "a,b,c".
     */
    public void addRecentlyViewed(String strChannelId, boolean purgeCache)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
        
            SharedPreferences.Editor editor = settings.edit();
            HashMap<String, String> recentListMap = new HashMap<String, String>();
            String strArr[] = getRecentlyViewed().split(",");
           
            int currentCacheSize = Utils.ParseInteger(Configuration.getProperty("recent_cache_size"));
            // A recent_cache_size that parses to 0 is replaced by 50. At most that many older
            // distinct entries are kept after the new id.
            if (currentCacheSize == 0) { currentCacheSize = 50; }
            
            // the new channel goes first; skip its older occurrence in the list
            recentListMap.put(strChannelId, strChannelId);
            StringBuilder sbNewRecentlyViewedList = new StringBuilder(strChannelId);
            int count = 0;
            for (String str : strArr) {
                // The limit counts only entries actually kept, so a list full of duplicates does
                // not use up the allowance.
                if (count == currentCacheSize) { break; }
            
                if (!recentListMap.containsKey(str)) {
                    recentListMap.put(str, str);
                    count++;
                
                    if (sbNewRecentlyViewedList.length() > 0) {
                        sbNewRecentlyViewedList.append(",");
                        sbNewRecentlyViewedList.append(str);
                    }	// end if()
                }
            } 	// end for()
        
            editor.putString(RECENTLYVIEWED, sbNewRecentlyViewedList.toString());
        
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }		// end addRecentlyViewed()
    
    
    /**
     * Replaces the whole list as given. Unlike addRecentlyViewed, it does no de-duplication and no
     * trimming.
     */
    public void setRecentlyViewed(String recentlyViewed)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putString(RECENTLYVIEWED, recentlyViewed);
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }
    
    
    public String getRecentlyViewed()
    {
        String recentlyViewed = "";
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            recentlyViewed = settings.getString(RECENTLYVIEWED, recentlyViewed);
        } // end if()
        
        return recentlyViewed;
    }
    
        
    /**
     * The field is updated before the context check, so getActiveChannel returns the new value
     * even if it could not be saved.
     */
    public void setActiveChannel(String activeChannel)
    {
    	mActiveChannel = activeChannel;

    	Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putString(ACTIVECHANNEL, activeChannel);

            SharedPreferencesCompat.apply(editor);
        } // end if()
    }
    
    
    /**
     * Only the first call reads the preferences. After that the cached field is returned. A
     * missing context caches "", and that "" stays cached until setActiveChannel is called.
     */
    public String getActiveChannel()
    {
        if (mActiveChannel == null) {
	        Context context = Configuration.getApplicationContext();
	        if (context != null) {            
	            SharedPreferences settings = AppSettings.getSharedPreferences(context);
	            mActiveChannel = settings.getString(ACTIVECHANNEL, "");
	        } // end if()
	        else
	        	mActiveChannel = "";
		}
        
        return mActiveChannel;
    }
    
    
    /**
     * Stays true until updateSavedVersionCode records the current code. Callers should finish any
     * upgrade handling before calling that method. Example: with version code 230 and nothing
     * stored, the fallback of 220 makes this return true.
     */
    public boolean isUpgrade() 
    {
        return Configuration.getVersionCode() > getPreviousVersionCode();
    }
    
   
    /**
     * Saves the running version code as an int. After this, isUpgrade returns false until the
     * version code goes up again.
     */
    public void updateSavedVersionCode()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences mPrefs = getSharedPreferences(context);
   
            SharedPreferences.Editor editor = mPrefs.edit();
            
            editor.putInt(AppSettings.VERSION_CODE, Configuration.getVersionCode());
            
            SharedPreferencesCompat.apply(editor);
        }
    }
    
    
    public int getPreviousVersionCode()
    {
        // Returned when no version code was ever saved or when there is no context.
        int storedVersionCode = 220;
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences mPrefs = getSharedPreferences(context);
             
            storedVersionCode = mPrefs.getInt(AppSettings.VERSION_CODE, storedVersionCode);
        }
        
        return storedVersionCode;
    }
    
    
    /**
     * Defaults to false, so terms count as not accepted until setTermsConditionsAccepted has run.
     */
    public boolean getTermsConditionsAccepted()
    {
        boolean accepted = false;
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            accepted = settings.getBoolean(TC_ACCEPTED, accepted);
        } // end if()
        
        return accepted;
    }
    
    
    public void setTermsConditionsAccepted()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences mPrefs = getSharedPreferences(context);
             
            SharedPreferences.Editor editor = mPrefs.edit();
            
            editor.putBoolean(TC_ACCEPTED, true);
            
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }
    
    
    /**
     * Writes an explicit false instead of removing the key. getTermsConditionsAccepted returns
     * false in both cases.
     */
    public void resetTermsConditionsAccepted()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences mPrefs = getSharedPreferences(context);
             
            SharedPreferences.Editor editor = mPrefs.edit();
            
            editor.putBoolean(TC_ACCEPTED, false);
            
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }
    
    
    /**
     * A stored tc_aboutEnabled of "1" means true and any other non-empty value means false. An
     * empty value defers to Configuration.termsConditionsAboutEnabled().
     */
    public boolean getTermsConditionsAboutEnabled()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            String flag = settings.getString(AppSettings.b_tc_about_enabled, "");
            if (flag.length() > 0) { return flag.equals("1"); }
        } 
        
        return Configuration.termsConditionsAboutEnabled();
    }      
    
    /**
     * A non-empty server-provided tc_link is used first. Otherwise the link comes from
     * Configuration.
     */
    public String getTermsConditionsLink()
    {
        String tcLink = null;
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            tcLink = settings.getString(AppSettings.b_tc_link, "");
            if (tcLink.length() > 0) { return tcLink; }
        } 
        
        tcLink = Configuration.getTermsConditionsLink();
        return tcLink;
    }
    
    
    /**
     * Returns "" when no token is stored or there is no context.
     */
    public String getAuthToken()
    {
        String authToken = "";
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            authToken = settings.getString(AUTH_TOKEN, "");
        } 
        
        return authToken;
    }
    
    
    public void setAuthToken(String authToken)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
        
            SharedPreferences mPrefs = getSharedPreferences(context);
   
            SharedPreferences.Editor editor = mPrefs.edit();
            
            editor.putString(AUTH_TOKEN, authToken);
            
            SharedPreferencesCompat.apply(editor);
        }
    }
    
    
    /**
     * The theme is saved by its enum name, for example "day". The "themeChangedAction" broadcast
     * is sent only after the editor has been handed to SharedPreferencesCompat.apply, and only
     * when a context exists.
     */
    public void setTheme(Themes theme)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
        
            SharedPreferences mPrefs = getSharedPreferences(context);
   
            SharedPreferences.Editor editor = mPrefs.edit();
            
            editor.putString(THEME, theme.name());
            
            SharedPreferencesCompat.apply(editor);
            
            Intent message = new Intent();
    		message.setAction("themeChangedAction");

    		Configuration.getApplicationContext().sendBroadcast(message);
        }
    }
    
    
    /**
     * Defaults to night when no theme is stored or there is no context. The stored name is turned
     * back into an enum value with Themes.valueOf.
     */
    public Themes getCurrentTheme()
    {	    	
    	Themes retVal = Themes.night;
    		    	
    	Context context = Configuration.getApplicationContext();
        if (context != null) {
                SharedPreferences mPrefs = getSharedPreferences(context);
                retVal = Themes.valueOf(mPrefs.getString(THEME, Themes.night.toString()));
        }
  
    	return retVal;
    }
    
    
    public String getAuthUser()
    {
        String authUser = "";
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            authUser = settings.getString(AUTH_USERNAME, "");
        } 
        
        return authUser;
    }
    
    
    public void setAuthUser(String user)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {        
            SharedPreferences mPrefs = getSharedPreferences(context);
             
            SharedPreferences.Editor editor = mPrefs.edit();
            
            editor.putString(AUTH_USERNAME, user);
            
            SharedPreferencesCompat.apply(editor);
        }
    }
    
    
    public String getAuthPassword()
    {
        String authPassword = "";
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            authPassword = settings.getString(AUTH_PASSWORD, "");
        }
        
        return authPassword;
    }
    
    
    public void setAuthPassword(String pass)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences mPrefs = getSharedPreferences(context);
             
            SharedPreferences.Editor editor = mPrefs.edit();
            
            editor.putString(AUTH_PASSWORD, pass);
            
            SharedPreferencesCompat.apply(editor);
        }
    }
    
    /**
     * Returns "0" when the context exists but no value is stored. It returns "" when there is no
     * context.
     */
    public String getAuthWL()
    {
        String wl = "";
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
            wl = settings.getString(AUTH_WL, "0");
        }
        
        return wl;
    }
    
    
    public void setAuthWL(String wl)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences mPrefs = getSharedPreferences(context);
             
            SharedPreferences.Editor editor = mPrefs.edit();
            
            editor.putString(AUTH_WL, wl);
            
            SharedPreferencesCompat.apply(editor);
        }
    }
    
    /**
     * Reads, adds one and writes back in separate steps, with the count starting from 0 when none
     * is stored.
     */
    public void incrementLaunchCount()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
        
            int appLaunchCount = settings.getInt(APP_LAUNCH_COUNT, 0);
            appLaunchCount++;
        
            SharedPreferences.Editor editor = settings.edit();
        
            editor.putInt(APP_LAUNCH_COUNT, appLaunchCount);
            SharedPreferencesCompat.apply(editor);
        
        }        
    }   // end incrementLaunchCount()
    
    
    public void resetLaunchCount()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
        
            SharedPreferences.Editor editor = settings.edit();
        
            editor.putInt(APP_LAUNCH_COUNT, 0);
            SharedPreferencesCompat.apply(editor);
        
        }        
    }   // end resetLaunchCount()
    
    
    /**
     * Returns true only when rating is supported and the stored launch count equals a non-zero
     * configured count. It then moves the count one past that value, so the prompt fires only once
     * until resetLaunchCount. Example: with a configured count of 5 and 5 launches, it returns
     * true and stores 6, and the next call returns false.
     */
    public boolean showRateIt()
    {
        boolean show = false;
        
        if (Configuration.rateItSupported()) {
            Context context = Configuration.getApplicationContext();
            SharedPreferences settings = AppSettings.getSharedPreferences(context);
          
            int appLaunchCount = settings.getInt(APP_LAUNCH_COUNT, 0);
            
            int ratings_count = Configuration.getRatingsDefaultCount();
            if ((appLaunchCount == ratings_count) && (ratings_count != 0)) {
                appLaunchCount++;
            
                SharedPreferences.Editor editor = settings.edit();
            
                editor.putInt(APP_LAUNCH_COUNT, appLaunchCount);
                SharedPreferencesCompat.apply(editor);
            
                show = true;
            }     
        
        
        
        }        
        
        return show;
    }   // end showRateIt()
    
    
    /**
     * Returns the internal array itself rather than a copy. Changing an element changes which
     * attribute names handleBehaviorAttributes scans.
     */
    public String[] getBehaviorsSupported()
    {
        return strBehaviors;
    }       // end getBehaviorsSupported()
    
    /**
     * Reads any string key with the caller's context, and returns "" when the key is absent.
     * Behavior names come from getBehaviorsSupported.
     */
    public String getBehavior(Context context, String strName)
    {
        String strBehavior = "";
                
        SharedPreferences settings = AppSettings.getSharedPreferences(context);
        strBehavior = settings.getString(strName, "");
        
        return strBehavior;
    }

    
    /**
     * Each action id gets its own boolean key of the form "tapjoy-" plus the id. It stays false
     * until setTapjoyActionComplete has run for that id.
     */
    public boolean isTapjoyActionComplete(String strActionID)
    {
        boolean actionComplete = false;
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences mPrefs = getSharedPreferences(context);
             
            actionComplete = mPrefs.getBoolean("tapjoy-" + strActionID, false);
        } // end if()
        
        return actionComplete;
    }
    
    public void setTapjoyActionComplete(String strActionID)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences mPrefs = getSharedPreferences(context);
             
            SharedPreferences.Editor editor = mPrefs.edit();
            
            editor.putBoolean("tapjoy-" + strActionID, true);
            
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }
    
    /**
     * Uses one boolean per version, keyed "upgraded_" plus the version number. A version that has
     * never been marked returns false.
     */
    public boolean getUpgradeShown(int version)
    {
        boolean upgradeComplete = false;
        
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences prefs = getSharedPreferences(context);
             
            upgradeComplete = prefs.getBoolean("upgraded_" + version, false);
        } // end if()
        
        return upgradeComplete;
    }
    
    public void setUpgradeShown(int version)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null) {            
            SharedPreferences prefs = getSharedPreferences(context);
             
            SharedPreferences.Editor editor = prefs.edit();
            
            editor.putBoolean("upgraded_" + version, true);
            
            SharedPreferencesCompat.apply(editor);
        } // end if()
    }
    
    
    /**
     * Returns the stored "env" value. If none is stored, it falls back to the env_default string
     * resource.
     */
    public static String getEnvPref()
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences  settings = getSharedPreferences(c);
        
        return settings.getString("env", c.getString(R.string.env_default));
        
    }
    
    
    /**
     * Stores the env_dev resource string under "env". The QA, prod and stage setters below do the
     * same with their own resources.
     */
    public static void setEnvPrefDev()
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.putString("env", c.getString(R.string.env_dev));
        SharedPreferencesCompat.apply(editor);
    }
    
    
    public static void setEnvPrefQa()
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.putString("env", c.getString(R.string.env_qa));
        SharedPreferencesCompat.apply(editor);
    }
    
    
    public static void setEnvPrefProd()
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.putString("env", c.getString(R.string.env_prod));
        SharedPreferencesCompat.apply(editor);
    }
    
    
    public static void setEnvPrefStage()
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.putString("env", c.getString(R.string.env_stage));
        SharedPreferencesCompat.apply(editor);
    }
    
    
    public static void setSimplePref(String pref_name, long value)
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences settings = getSharedPreferences(c);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(pref_name,  value);
        SharedPreferencesCompat.apply(editor);
    }
    
    
    /**
     * Passing null removes the key, so later reads get the caller's default.
     */
    public static void setSimplePref(String pref_name, String value)
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences settings = getSharedPreferences(c);
        SharedPreferences.Editor editor = settings.edit();
        
        if (value != null) {
        	editor.putString(pref_name,  value);
        }	// end if()
        else {
        	editor.remove(pref_name);
        }
        
        SharedPreferencesCompat.apply(editor);
    }
    
    
    public static void setSimplePref(String pref_name, boolean value)
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences settings = getSharedPreferences(c);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(pref_name,  value);
        SharedPreferencesCompat.apply(editor);
    }
    
    
    public static void setSimplePref(String pref_name, int value)
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences settings = getSharedPreferences(c);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(pref_name,  value);
        SharedPreferencesCompat.apply(editor);
    }
    
    public static String getSimplePref(String pref_name, String defaultVal)
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences settings = getSharedPreferences(c);
        return settings.getString(pref_name, defaultVal);
    }
    
    public static boolean getSimplePref(String pref_name, boolean defaultVal)
    {
        Context c = Configuration.getApplicationContext();
        SharedPreferences settings = getSharedPreferences(c);
        return settings.getBoolean(pref_name, defaultVal);
    }
    
    /**
     * Falls back to defaultVal when the read throws, for example a ClassCastException when the key
     * holds a value of another type.
     */
    public static long getSimplePref(String pref_name, long defaultVal)
    {
        long value = defaultVal;
        Context c = Configuration.getApplicationContext();
        SharedPreferences settings = getSharedPreferences(c);
        try {
        	value = settings.getLong(pref_name, defaultVal);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        
        return value;
    }
}
