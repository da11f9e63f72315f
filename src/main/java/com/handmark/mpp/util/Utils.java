/*
 * Static helpers shared across an Android app: network and locale checks, parsing of server date
 * strings and numbers, locale-aware date, time and "time ago" text built from string resources,
 * URL query building, RSA encryption of an identifier, store links and bitmap decoding. The parse
 * methods share six static SimpleDateFormat instances, which are not thread-safe, so every method
 * that touches them is static synchronized and runs under the class lock. Parsers never return
 * null: bad or empty input gives MinimumDate or zero, so callers compare against those values
 * instead of null-checking. The display density is read once and cached in mScale.
 */
package com.handmark.mpp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.common.Base64;
import com.handmark.mpp.crypto.RSAEngine;
import com.handmark.mpp.crypto.RSAKeyParameters;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils 
{
	public final static String STORYTITLE = "StoryTitle";
	public final static String STORYBODYSHORT = "StoryBodyShort";
	public final static String STORYBODY = "StoryBody";
	public final static String STORYURL = "StoryUrl";
	public final static String STORYTHUMBURL = "StoryThumbUrl";
	public final static String WEBVIEWURL = "WebViewUrl";
	public final static String SHARE_ACTION = "ShareAction";
	public final static String SHAREITEM = "share_item";
	public final static String SHAREALL = "share_all";
	public final static String DIALOGTITLEID = "DialogTitleId";
	public final static String SHAREAPP = "share_app";
	
    /**
     * Epoch zero; every date parser below returns this on empty, null or unparseable input, so
     * callers test for it rather than for null.
     */
    public static final Date MinimumDate = new Date(0);
    /**
     * The deprecated Date constructor takes the year minus 1900 and a zero-based month, so this is
     * the last minute of year 9999 in the device's default zone.
     */
    public static final Date MaximumDate = new Date(9999 - 1900, 11, 31, 23, 59);

	public final static String STORYURL_ARRAY = "StoryUrl_array";
	public final static String STORYTITLE_ARRAY = "StoryTitle_array";
	

    /**
     * The unquoted Z pattern letter reads a numeric offset such as +0200, while the quoted 'Z'
     * below only matches the literal letter; these instances are shared and not thread-safe, so
     * use them only inside the synchronized Parse methods.
     */
    private static final SimpleDateFormat gFormatTS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final SimpleDateFormat gFormatTSZulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final SimpleDateFormat gFormatTSNoTZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static final SimpleDateFormat gFormatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat gFormatDate = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat gFormatTime = new SimpleDateFormat("HH:mm:ss z");

    static {
        // The literal Z marks UTC, so that pattern reads the time in UTC, not the device's zone.
        gFormatTSZulu.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Lazily filled by getScale; null means the density has not been read yet.
     */
    private static Double mScale = null;
        

    public static void tryMemoryRecovery()
    {
        GatewayApp.tryMemoryRecovery();
    }
    
    /**
     * A null active network info means no network is selected at all, which is reported the same
     * as a disconnected one.
     */
    public static boolean isNetworkConnected() {
    	
        ConnectivityManager connMgr = (ConnectivityManager)Configuration.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
    	NetworkInfo info = connMgr.getActiveNetworkInfo();
    	
    	return (info != null && info.isConnected());
    }
    
    /**
     * The toast is not shown here; it appears only when the caller runs the returned Runnable, and
     * a null context falls back to the application context at that moment.
     */
    public static Runnable getNetworkUnavailableToast(final Context context)
    {
        Runnable runner = new Runnable()
        {
            public void run()
            {
                Context c = (context != null ? context : Configuration.getApplicationContext()); 
                Toast.makeText(c, R.string.networkunavailable, Toast.LENGTH_SHORT).show();
            }
        };

        return runner;
    }

    public static void ChangeLocale(Context ctx, String language_code)
    {
		Resources res = ctx.getResources();    
		DisplayMetrics dm = res.getDisplayMetrics();    
		android.content.res.Configuration conf = res.getConfiguration();    
		// The code is lower-cased before building the Locale; updateConfiguration then changes
		// this context's Resources, so later string lookups through it use the new language.
		conf.locale = new Locale(language_code.toLowerCase());    
		res.updateConfiguration(conf, dm);
    }

    public static Locale getLocale(Context ctx)
    {
		Resources res = ctx.getResources();    
		android.content.res.Configuration conf = res.getConfiguration();    
		return conf.locale;
    }

    /**
     * Keeps only major.minor: "2.3.4" finds the second dot at index 3 and parses "2.3" as 2.3f;
     * "2.3" has no second dot, so the whole string is used; "5" has no dot at all and gives 0.
     */
    public static float getVersionFromString(String ver)
    {
    	float version = 0;
    	
        int idx = ver.indexOf(".");
        if (idx != -1)
        {
            // find the second, possible, .
            idx = ver.indexOf(".", idx + 1);
            if (idx == -1)
            {
                idx = ver.length();
            }
            String sMajorMinorVersion = ver.substring(0, idx);
            version = Utils.ParseFloat(sMajorMinorVersion);
        }
        
        return version;
    }

    public static String getTimezoneOffset()
    {
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(new Date());
        // Adds the raw zone offset and the current daylight offset in milliseconds, so the result
        // reflects summer time in effect right now.
        int offset = (rightNow.get(Calendar.ZONE_OFFSET) + rightNow.get(Calendar.DST_OFFSET));
        
    	offset = offset / 1000;
    	offset = offset / 60;
    	int hours = offset / 60;
    	// For zones west of UTC both hours and minutes come out negative, which is why only the
    	// minutes are passed through Math.abs.
    	int minutes = offset - (hours * 60);
    	
    	// The sign occupies the first of three hour digits: UTC-5 gives "-0500", UTC-3:30 gives
    	// "-0330" and UTC+1 gives "00100".
    	return String.format("%03d%02d", hours, Math.abs(minutes));
    }
    
    
    
    /*******************************************************************    

    International Aspect
    
    *******************************************************************/
    public static boolean isCurrencyNotSupported()
    {
    	// Only the exact property value "true" turns currency off; any other text counts as
    	// supported.
    	return Configuration.getProperty("mpp-nocurrency").equals("true");
    }

    public static boolean isToday(Date dt)
    {
    	return isToday(dt.getTime());
    }
    
    public static boolean isToday(long dt)
    {
    	long now = System.currentTimeMillis();
    	return isSameDay(now, dt);
    }
    
    public static boolean isThisMonth(Date dt)
    {
    	Date now = new Date();
    	return isSameMonth(now, dt);
    }
    
    /**
     * True when dt falls on an earlier calendar day than today in the default zone: any earlier
     * year, or the same year with a smaller day-of-year. Dates later today or in the future give
     * false.
     */
    public static boolean isDayPast(Date dt)
    {
        Calendar now = Calendar.getInstance();
        Date dnow = new Date();
        now.setTime(dnow);
        int day1 = now.get(Calendar.DAY_OF_YEAR);
        int year1 = now.get(Calendar.YEAR);

        // The same Calendar is reused, which works only because day1 and year1 are already copied
        // out before setTime overwrites it.
        Calendar compare = now; // reusing Calendar object
        compare.setTime(dt);
        int day2 = compare.get(Calendar.DAY_OF_YEAR);
        int year2 = compare.get(Calendar.YEAR);

        if (year1 > year2)
        {
            return true;
        }
        
        if (year1 == year2)
        {
            if (day2 < day1)
            {
                return true;
            }
        }
        
    	return false;
    }

    public static boolean isSameDay(Date dt1, Date dt2)
    {
    	return isSameDay(dt1.getTime(), dt2.getTime());
    }
    
    /**
     * Compares day-of-year and year in the default time zone, so two instants a few hours apart
     * can differ near midnight and the same pair can compare differently on devices in other
     * zones.
     */
    public static boolean isSameDay(long dt1, long dt2)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dt1);
        int day1 = cal.get(Calendar.DAY_OF_YEAR);
        int year1 = cal.get(Calendar.YEAR);

        cal.setTimeInMillis(dt2);
        int day2 = cal.get(Calendar.DAY_OF_YEAR);
        int year2 = cal.get(Calendar.YEAR);

    	if ((day1 == day2) && (year1 == year2))
    	{
    		return true;
    	}
    	
    	return false;
    }

    public static boolean isSameMonth(Date dt1, Date dt2)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt1);
        int month1 = cal.get(Calendar.MONTH);
        cal.setTime(dt2);
        int month2 = cal.get(Calendar.MONTH);
    	if (month1 == month2)
    	{
    		// The month comes from Calendar but the year from the Date itself; both use the
    		// default zone, so the two checks agree.
    		if (dt1.getYear() == dt2.getYear())
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }

    
    // Util to add an encoded param to a URL string
    public static void addParam(StringBuilder sb, String key, String value)
    {
        // Always prepends "&", so the builder must already hold the start of a query string; only
        // the value is URL-encoded, never the key.
        sb.append("&");
        sb.append(key);        
        sb.append("=");        
        sb.append(URLEncoder.encode(value));
    }

    
    
    
    /**
     * Encrypts the raw bytes of uniqueKey, in the platform default charset, with a fixed RSA
     * public key (exponent 17) and returns the ciphertext as Base64 text.
     */
    public static String hashUnique(String uniqueKey) 
    {        
        // RSA public key parameters
        BigInteger PUBMODULUS = new BigInteger("93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
        BigInteger PUBEXPONENT = new BigInteger("17");
                
        try
        {  
            // The false flag builds the key parameters as a public rather than a private key.
            RSAKeyParameters params = new RSAKeyParameters(false, PUBMODULUS, PUBEXPONENT);
            RSAEngine engine = new RSAEngine();
            engine.init(params);
            byte[] block = uniqueKey.getBytes();
            byte[] outBlock = engine.processBlock(block, 0, block.length);
            return new String(Base64.encode(outBlock));
        }
        catch(Exception e)
        {
            // Any exception from key setup or the engine is logged, and the method falls through
            // to return null, so callers must handle null.
            Diagnostics.e("hashUnique", e);
        }
        
        return null;
    }

    public static String formatTime(Context context, Date dt) {
    	return formatTime(context, dt, true);
    }

    public static String formatTime(Context context, Date dt, boolean includeTz) {
    	return formatTime(context, dt.getTime(), includeTz);
    }
    
    public static String formatTime(Context context, long dt, boolean includeTz) {
    	
    	String s = "";
    	
    	// Zero milliseconds and a null context both return the empty string without touching
    	// resources.
    	if ((dt == 0) || (context == null))
    	{
    		return s;
    	}
    	
    	Resources res = context.getResources();
    	
		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(dt);
    	
		int am_pm = cal.get(Calendar.AM_PM);
		int dst = cal.get(Calendar.DST_OFFSET);

		// Calendar.HOUR runs 0 to 11, so 0 is shown as 12: 00:05 gives "12:05 AM" and 13:05 gives
		// "1:05 PM".
		int hour = cal.get(Calendar.HOUR);
		int minute = cal.get(Calendar.MINUTE);

		if (hour == 0)
		{
			hour = 12;
		}
		
		String strAMPM = "";
		if (am_pm == Calendar.AM)
		{
			strAMPM = res.getString(R.string.am);
		}
		else
		{
			strAMPM = res.getString(R.string.pm);
		}
	
		StringBuilder sb = new StringBuilder(String.format("%d:%02d", hour, minute));
		// A trailing space follows the AM/PM text even when no zone name is added.
		sb.append(" ").append(strAMPM).append(" ");
		
		if (includeTz)
		{
			// A positive DST offset for this instant selects the daylight-saving short name of the
			// default zone, otherwise the standard name.
			String sTZ = TimeZone.getDefault().getDisplayName(dst > 0, TimeZone.SHORT);		
			sb.append(sTZ);
		}

		s = sb.toString();
	
    	return s;
    }

    public static String formatDateMonthYear(Context context, Date dt) {
    	
    	String s = "";
    	
    	// Epoch zero is treated as "no date" and yields ""; a null dt or context is not checked
    	// here.
    	if (dt.getTime() == 0)
    	{
    		return s;
    	}
    	
    	String month = "";

    	Resources res = context.getResources();
    	
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
    	
		switch (cal.get(Calendar.MONTH))
		{
			case Calendar.JANUARY:
				month = res.getString(R.string.january);
				break;
			case Calendar.FEBRUARY:
				month = res.getString(R.string.february);
				break;
			case Calendar.MARCH:
				month = res.getString(R.string.march);
				break;
			case Calendar.APRIL:
				month = res.getString(R.string.april);
				break;
			case Calendar.MAY:
				month = res.getString(R.string.may);
				break;
			case Calendar.JUNE:
				month = res.getString(R.string.june);
				break;
			case Calendar.JULY:
				month = res.getString(R.string.july);
				break;
			case Calendar.AUGUST:
				month = res.getString(R.string.august);
				break;
			case Calendar.SEPTEMBER:
				month = res.getString(R.string.september);
				break;
			case Calendar.OCTOBER:
				month = res.getString(R.string.october);
				break;
			case Calendar.NOVEMBER:
				month = res.getString(R.string.november);
				break;
			case Calendar.DECEMBER:
				month = res.getString(R.string.december);
				break;
		}

		if (month.length() > 0)
		{
			// Keeps the first three characters of the localized month name, so "January" becomes
			// "Jan".
			month = month.substring(0, 3);
		}
			
		// For example, a March date in 2021 gives "Mar 2021".
		s = month + " " + cal.get(Calendar.YEAR);
	
		
    	return s;
    }

    public static String formatDateShort(Context context, Date dt) {

    	String s = "";
    	
    	if (dt.getTime() == 0)
    	{
    		return s;
    	}
    	
    	String month = "";

    	Resources res = context.getResources();
    	
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
    	
		switch (cal.get(Calendar.MONTH))
		{
			case Calendar.JANUARY:
				month = res.getString(R.string.january);
				break;
			case Calendar.FEBRUARY:
				month = res.getString(R.string.february);
				break;
			case Calendar.MARCH:
				month = res.getString(R.string.march);
				break;
			case Calendar.APRIL:
				month = res.getString(R.string.april);
				break;
			case Calendar.MAY:
				month = res.getString(R.string.may);
				break;
			case Calendar.JUNE:
				month = res.getString(R.string.june);
				break;
			case Calendar.JULY:
				month = res.getString(R.string.july);
				break;
			case Calendar.AUGUST:
				month = res.getString(R.string.august);
				break;
			case Calendar.SEPTEMBER:
				month = res.getString(R.string.september);
				break;
			case Calendar.OCTOBER:
				month = res.getString(R.string.october);
				break;
			case Calendar.NOVEMBER:
				month = res.getString(R.string.november);
				break;
			case Calendar.DECEMBER:
				month = res.getString(R.string.december);
				break;
		}

		// Unlike formatDateMonthYear, the full localized month name is kept, followed by the day
		// of month.
		s = month + " " + cal.get(Calendar.DAY_OF_MONTH);
	
    	
    	return s;
    }
    
    public static String formatDateLong(Context context, Date dt, boolean bIncludeYear) {
    	return formatDateLong(context, dt.getTime(), bIncludeYear, true);
    }
    
    public static String formatDateLong(Context context, long dt,  boolean bIncludeYear, boolean includeDow) {
    	
    	String s = "";
    	
    	// Zero and a null context return ""; any later failure is logged and also leaves s empty.
    	if ((dt == 0) || (context == null))
    	{
    		return s;
    	}

    	try
    	{    	
	    	String month = "", dow = "";
	    	
	    	Resources res = context.getResources();
	    	
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dt);
	    	
			switch (cal.get(Calendar.DAY_OF_WEEK))
			{
				case Calendar.SUNDAY:
					dow = res.getString(R.string.sunday_abbr);
					break;
				case Calendar.MONDAY:
					dow = res.getString(R.string.monday_abbr);
					break;
				case Calendar.TUESDAY:
					dow = res.getString(R.string.tuesday_abbr);
					break;
				case Calendar.WEDNESDAY:
					dow = res.getString(R.string.wednesday_abbr);
					break;
				case Calendar.THURSDAY:
					dow = res.getString(R.string.thursday_abbr);
					break;
				case Calendar.FRIDAY:
					dow = res.getString(R.string.friday_abbr);
					break;
				case Calendar.SATURDAY:
					dow = res.getString(R.string.saturday_abbr);
					break;
			}
			
			switch (cal.get(Calendar.MONTH))
			{
				case Calendar.JANUARY:
					month = res.getString(R.string.january);
					break;
				case Calendar.FEBRUARY:
					month = res.getString(R.string.february);
					break;
				case Calendar.MARCH:
					month = res.getString(R.string.march);
					break;
				case Calendar.APRIL:
					month = res.getString(R.string.april);
					break;
				case Calendar.MAY:
					month = res.getString(R.string.may);
					break;
				case Calendar.JUNE:
					month = res.getString(R.string.june);
					break;
				case Calendar.JULY:
					month = res.getString(R.string.july);
					break;
				case Calendar.AUGUST:
					month = res.getString(R.string.august);
					break;
				case Calendar.SEPTEMBER:
					month = res.getString(R.string.september);
					break;
				case Calendar.OCTOBER:
					month = res.getString(R.string.october);
					break;
				case Calendar.NOVEMBER:
					month = res.getString(R.string.november);
					break;
				case Calendar.DECEMBER:
					month = res.getString(R.string.december);
					break;
			}
				
			StringBuilder sb = new StringBuilder();
			// Produces "Tue March 5, 2024"-style text: optional day-of-week abbreviation, full
			// month name, day, then an optional ", year".
			if (includeDow)
			{
				sb.append(dow).append(" ");
			}

			sb.append(month).append(" ").append(cal.get(Calendar.DAY_OF_MONTH));
			
			if (bIncludeYear)
			{
				sb.append(",").append(" ").append(cal.get(Calendar.YEAR));
			}
		
			s = sb.toString();
    	}
    	catch (Exception e)
    	{
    		Diagnostics.e("formatDateLong", e);
    	}
		
    	return s;
    }
    
    /**
     * Produces month/day and a 12-hour time, such as "3/7 1:05 PM "; Calendar.MONTH is zero-based,
     * hence the +1 below.
     */
    public static String formatTimestampNoYear(Context context, Date dt) {
    	
    	// format month/day hh:mm
    	StringBuilder sb = new StringBuilder();
        
        try
        {
	    	Calendar cal = Calendar.getInstance();
	        Resources res = context.getResources();
			cal.setTime(dt);
	
			// Month
	        sb.append(cal.get(Calendar.MONTH) + 1).append('/');
	        
	        // Day
	        sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(' ');
	        
	        // hh:mm
			int am_pm = cal.get(Calendar.AM_PM);
	
			int hour = cal.get(Calendar.HOUR);
			int minute = cal.get(Calendar.MINUTE);
	
			// Same 0-to-12 rule as formatTime, because Calendar.HOUR reports midnight and noon as
			// 0.
			if (hour == 0)
			{
				hour = 12;
			}
			
			String strAMPM = "";
			
			if (am_pm == Calendar.AM)
			{
				strAMPM = res.getString(R.string.am);
			}
			else
			{
				strAMPM = res.getString(R.string.pm);
			}
		
			sb.append(String.format("%d:%02d", hour, minute));
			
			// Leaves a trailing space after AM/PM; if anything above throws, the text built so far
			// is still returned.
			sb.append(" ").append(strAMPM).append(" ");
        }
        catch (Exception e)
        {
            Diagnostics.e("formatTimestampNoYear", e);
        }
		
        return sb.toString();
    }
    
    public static String formatDateSeparator(Context context, Date dt) {
    	
    	String month = "", dow = "";
    	
	    Resources res = context.getResources();
	    	
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);

		switch (cal.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY:
				dow = res.getString(R.string.sunday_abbr);
				break;
			case Calendar.MONDAY:
				dow = res.getString(R.string.monday_abbr);
				break;
			case Calendar.TUESDAY:
				dow = res.getString(R.string.tuesday_abbr);
				break;
			case Calendar.WEDNESDAY:
				dow = res.getString(R.string.wednesday_abbr);
				break;
			case Calendar.THURSDAY:
				dow = res.getString(R.string.thursday_abbr);
				break;
			case Calendar.FRIDAY:
				dow = res.getString(R.string.friday_abbr);
				break;
			case Calendar.SATURDAY:
				dow = res.getString(R.string.saturday_abbr);
				break;
		}
		
		switch (cal.get(Calendar.MONTH))
		{
			case Calendar.JANUARY:
				month = res.getString(R.string.january);
				break;
			case Calendar.FEBRUARY:
				month = res.getString(R.string.february);
				break;
			case Calendar.MARCH:
				month = res.getString(R.string.march);
				break;
			case Calendar.APRIL:
				month = res.getString(R.string.april);
				break;
			case Calendar.MAY:
				month = res.getString(R.string.may);
				break;
			case Calendar.JUNE:
				month = res.getString(R.string.june);
				break;
			case Calendar.JULY:
				month = res.getString(R.string.july);
				break;
			case Calendar.AUGUST:
				month = res.getString(R.string.august);
				break;
			case Calendar.SEPTEMBER:
				month = res.getString(R.string.september);
				break;
			case Calendar.OCTOBER:
				month = res.getString(R.string.october);
				break;
			case Calendar.NOVEMBER:
				month = res.getString(R.string.november);
				break;
			case Calendar.DECEMBER:
				month = res.getString(R.string.december);
				break;
		}
	
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		// Gives day-of-week abbreviation, full month name and day, such as "Mon June 3", with no
		// year.
		return dow + " " + month + " " + day;
    }
    
    public static String formatDateSeparatorByMonth(Context context, Date dt) {
    	
    	String month = "";
    	
	    Resources res = context.getResources();
	    	
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);

		
		switch (cal.get(Calendar.MONTH))
		{
			case Calendar.JANUARY:
				month = res.getString(R.string.january);
				break;
			case Calendar.FEBRUARY:
				month = res.getString(R.string.february);
				break;
			case Calendar.MARCH:
				month = res.getString(R.string.march);
				break;
			case Calendar.APRIL:
				month = res.getString(R.string.april);
				break;
			case Calendar.MAY:
				month = res.getString(R.string.may);
				break;
			case Calendar.JUNE:
				month = res.getString(R.string.june);
				break;
			case Calendar.JULY:
				month = res.getString(R.string.july);
				break;
			case Calendar.AUGUST:
				month = res.getString(R.string.august);
				break;
			case Calendar.SEPTEMBER:
				month = res.getString(R.string.september);
				break;
			case Calendar.OCTOBER:
				month = res.getString(R.string.october);
				break;
			case Calendar.NOVEMBER:
				month = res.getString(R.string.november);
				break;
			case Calendar.DECEMBER:
				month = res.getString(R.string.december);
				break;
		}
	
		int year = cal.get(Calendar.YEAR);
		
		// Full month name and four-digit year, used when grouping items by month.
		return month + " " + year;
    }

    public static String formatTimeSince(Context context, long now, long date)
    {
        // Integer division truncates: 119 seconds is 1 minute, and a date in the future gives zero
        // or a negative value.
        long diffMinutes = (now - date) / 1000 / 60;
        String strTS = "";
        Resources res = context.getResources();
        
        // One minute or less, including zero and negative differences, uses the singular "a minute
        // ago" string rather than a count.
        if (diffMinutes <= 1)
        {
            strTS = res.getString(R.string.minuteago);
        }
        else if (diffMinutes < 60)
        {
        	String strFormat = res.getString(R.string.minuteago_fmt);
            strTS = String.format(strFormat, diffMinutes);
        }
        else
        {
            // Each unit is derived from the truncated previous one: 90 minutes gives 1 hour and
            // the singular string, 150 minutes gives 2 and the formatted string.
            long hours = diffMinutes / 60;
            if (hours <= 1)
            {
                strTS = res.getString(R.string.hourago);
            }
            else if (hours < 24)
            {
            	String strFormat = res.getString(R.string.hourago_fmt);
                strTS = String.format(strFormat, hours);
            }
            else
            {
                // 47 hours still counts as 1 day; 48 hours gives 2 days.
                long days = hours / 24;
                if (days <= 1)
                {
                    strTS = res.getString(R.string.dayago);
                }
                else if (days < 7)
                {
                	String strFormat = res.getString(R.string.dayago_fmt);
                    strTS = String.format(strFormat, days);
                }
                else
                {
                    // From 7 days on, weeks are shown: 7 to 13 days give the singular week string,
                    // 14 days give 2 weeks, and there is no larger unit.
                    long weeks = days / 7;
                    if (weeks <= 1)
                    {
                        strTS = res.getString(R.string.weekago);
                    }
                    else
                    {
                    	String strFormat = res.getString(R.string.weekago_fmt);
                        strTS = String.format(strFormat, weeks);
                    }
                }
            }
        }
        
        return strTS;
    }
    
    /**
     * Same thresholds and truncation as formatTimeSince, but it uses the abbreviated string
     * resources.
     */
    public static String formatTimeSinceAbbreviated(Context context, long now, long date)
    {
        long diffMinutes = (now - date) / 1000 / 60;
        String strTS = "";
        Resources res = context.getResources();
        
        if (diffMinutes <= 1)
        {
            strTS = res.getString(R.string.minuteabv);
        }
        else if (diffMinutes < 60)
        {
        	String strFormat = res.getString(R.string.minuteabv_fmt);
            strTS = String.format(strFormat, diffMinutes);
        }
        else
        {
            long hours = diffMinutes / 60;
            if (hours <= 1)
            {
                strTS = res.getString(R.string.hourabv);
            }
            else if (hours < 24)
            {
            	String strFormat = res.getString(R.string.hourabv_fmt);
                strTS = String.format(strFormat, hours);
            }
            else
            {
                long days = hours / 24;
                if (days <= 1)
                {
                    strTS = res.getString(R.string.dayabv);
                }
                else if (days < 7)
                {
                	String strFormat = res.getString(R.string.dayabv_fmt);
                    strTS = String.format(strFormat, days);
                }
                else
                {
                    long weeks = days / 7;
                    if (weeks <= 1)
                    {
                        strTS = res.getString(R.string.weekabv);
                    }
                    else
                    {
                    	String strFormat = res.getString(R.string.weekabv_fmt);
                        strTS = String.format(strFormat, weeks);
                    }
                }
            }
        }
        
        return strTS;
    }

    public static double getScale()
    {
        // Read once from the system display metrics; later calls return the cached value even if
        // the density changes.
        if (mScale == null)
        {
            mScale = (double)Resources.getSystem().getDisplayMetrics().density;
        }
        return mScale;
    }
    
    /**
     * Converts density-independent units to pixels, rounded to nearest: at density 1.5, 10 gives
     * 15 and 3 gives 5 (4.5 rounds up).
     */
    public static int getDIP(double p)
    {
        return (int)Math.round(getScale() * p);
    }

    public static String ParseHTML(String htmlText)
    {
        // Html.fromHtml drops tags and turns entities into characters; toString discards the
        // styling spans, leaving plain text.
        Spanned spanned = Html.fromHtml(htmlText);
        return spanned.toString();
    }
    
    
    public static int ParseInteger(String s)
    {
    	return ParseInteger(s, 0);
    }
    
    public static int ParseInteger(String s, int defaultValue)
    {
    	int val = defaultValue;
        
        // Null and "" skip parsing and return the default; malformed text is logged as a warning
        // and also returns the default.
        if (s != null && !s.equals(""))
        {
	    	try
	    	{
                val = Integer.parseInt(s);
	    	}
	    	catch (NumberFormatException e)
	    	{
                Diagnostics.w("ParseInteger", e);
	    	}
        }
    	
    	return val;
    }

	
	/**
	 * Same contract as ParseInteger, with 0 as the fixed fallback; ParseFloat and ParseDouble
	 * below behave the same way.
	 */
	public static long ParseLong(String s)
    {
    	long val = 0;
        
        if (s != null && !s.equals(""))
        {
	    	try
	    	{
                val = Long.parseLong(s);
	    	}
	    	catch (NumberFormatException e)
	    	{
                Diagnostics.w("ParseLong", e);
	    	}
        }
    	
    	return val;
    }

    
    public static float ParseFloat(String s)
    {
    	float val = 0;
        
        if (s != null && !s.equals(""))
        {
	    	try
	    	{
                val = Float.parseFloat(s);
	    	}
	    	catch (NumberFormatException e)
	    	{
                Diagnostics.w("ParseFloat", e);
	    	}
        }
    	
    	return val;
    }

    
    public static double ParseDouble(String s)
    {
    	double val = 0;
        
        if (s != null && !s.equals(""))
        {
	    	try
	    	{
                val = Double.parseDouble(s);
	    	}
	    	catch (NumberFormatException e)
	    	{
                Diagnostics.w("ParseDouble", e);
	    	}
        }
    	
    	return val;
    }

    
    public static synchronized Date ParseTimestamp(String s)
    {
        Date val = MinimumDate;
        
        if (s != null && !s.equals(""))
        {
	    	try
	    	{
                // A ten-character string is taken as a bare yyyy-MM-dd date at local midnight.
                if (s.length() == 10)
                {
                    val = gFormatDate.parse(s);
                }
                else if (s.endsWith("Z"))
                {
                    // A trailing Z means UTC and is parsed by the zone-fixed pattern; any other
                    // timestamp must carry a numeric offset such as -0500.
                    val = gFormatTSZulu.parse(s);
                }
                else
                {
                    val = gFormatTS.parse(s);
                }
	    	}
	    	catch (ParseException pe)
	    	{
                Diagnostics.w("ParseTimestamp", pe);
	    	}
            catch (RuntimeException pe)
            {
                // Runtime errors thrown by the formatter are also logged and swallowed, so this
                // method returns MinimumDate on any failure.
                Diagnostics.w("ParseTimestamp", pe);
            }
        }
    	
    	return val;
    }

    public static synchronized Date ParseDateTime(String s)
    {
        Date val = MinimumDate;
        
        if (s != null && !s.equals(""))
        {
	    	try
	    	{
                // Ten characters means a date only; nineteen characters containing T means an ISO
                // timestamp with no zone, read in local time; anything else must match "yyyy-MM-dd
                // HH:mm:ss".
                if (s.length() == 10)
                {
                    val = gFormatDate.parse(s);
                }
                else if (s.indexOf('T') != -1 && s.length() == 19)
                {
                    val = gFormatTSNoTZ.parse(s);
                }
                else
                {
	    		    val = gFormatDateTime.parse(s);
                }
	    	}
	    	catch (ParseException pe)
	    	{
                Diagnostics.w("ParseDateTime", pe);
	    	}
        }
    	
    	return val;
    }
    
    public static synchronized Date ParseDate(String s)
    {
        // Only ParseException is caught here; empty or bad input yields MinimumDate.
        Date val = MinimumDate;
        
        if (s != null && !s.equals(""))
        {
	    	try
	    	{
	    		val = gFormatDate.parse(s);
	    	}
	    	catch (ParseException pe)
	    	{
                Diagnostics.w("ParseDate", pe);
	    	}
        }
    	
    	return val;
    }

    
    public static synchronized Date ParseTime(String s)
    {
        Date val = MinimumDate;
        
        if (s != null && !s.equals(""))
        {
	    	try
	    	{
	    		// The pattern needs a time-zone name after the seconds, and the parsed Date
	    		// carries the epoch's date part.
	    		val = gFormatTime.parse(s);
	    	}
	    	catch (ParseException pe)
	    	{
                Diagnostics.w("ParseTime", pe);
	    	}
        }
    	
    	return val;
    }

    /**
     * Expects MM/dd/yyyy. The age is this year minus the birth year, less one when today's month
     * and day come before the birthday's. Unparseable input gives "".
     */
    public static String getAgeFromDOB(String date)
    {
        String age = "";

        try 
        {
            // Set your DOB (date of birth)
            Calendar dob = new GregorianCalendar();
            // Set your current date
            Calendar today = Calendar.getInstance();

            // A new formatter is made for each call, so this method needs no lock, unlike the
            // shared formatters above.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            Date dobdate = sdf.parse(date);

            // Set the date of birth here!
            dob.setTime(dobdate);

            // Calculate the difference. Set age accordingly.
            age = String.valueOf(today.get(Calendar.YEAR) - dob.get(Calendar.YEAR));
            // The birthday has not yet come this year when the current month is earlier, or the
            // month is the same and the day is earlier: born month 5 day 20, checked on month 3
            // day 1 thirty years on, gives 29.
            if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)))
            {
                age = String.valueOf(Integer.parseInt(age) - 1);
            }
        }
        catch (ParseException e)
        {
            // Parse failed - string not in required format?
            Diagnostics.i("getAgeFromDOB", date + "' not in format mm/dd/yyyy");
        }

        return age;
    }

    public static boolean isIntentAvailable(Context context, String action)
    {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
        // the ones a plain startActivity can launch.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    /**
     * Rates this application.
     * @param ctx
     */
    public static void rateApp(Context ctx)
    {
        try
        {
            // Failure to launch, such as no app handling the store link, is logged as a warning
            // and ignored.
            ctx.startActivity(getStoreIntent(ctx.getPackageName()));
        }
        catch (Exception e)
        {
            Diagnostics.w("rateApp", e);
        }
    }
    
    public static Intent getStoreIntent(String pkg)
    {
        String uri = null;

        // A distribution name containing the checked text selects that store's web link; every
        // other build gets a market: link to the package details page.
        if ((Configuration.getDistribution()).toLowerCase().contains("amazon"))
        {
            uri = "http://www.amazon.com/gp/mas/dl/android?p=" + pkg;
        }
        else
        {
            uri = "market://details?id=" + pkg;
        }
        
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    public static Bitmap decodePurgeableByteArray(byte[] bytes)
    {
        Bitmap bitmap = null;
        
        if (bytes != null)
        {
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Purgeable pixel memory can be reclaimed by the system and re-decoded from the
                // kept input array; RGB_565 uses two bytes per pixel instead of four, with no
                // alpha channel.
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (null == bitmap)
                {
                    Diagnostics.w("decodePurgeableByteArray", "BitmapFactory.decodeByteArray returned null");
                }
            }
            catch (OutOfMemoryError e)
            {
                // Running out of memory is logged, a recovery is attempted, and null is returned,
                // as it is for a null array or undecodable bytes.
                Diagnostics.w("decodePurgeableByteArray", e);
                tryMemoryRecovery();
            }
            catch (Exception e)
            {
                Diagnostics.e("decodePurgeableByteArray", e);
            }
        }
        
        return bitmap;
    }
    
    // Resolves an "@type/name" reference to its string; returns the input unchanged if it cannot be resolved
    public static String getStringResource(Context context, String thingie)
    {   
        try
        {
            // "@string/app_name" splits into "@string" and "app_name"; stripping "@" gives the
            // resource type "string".
            String[] split = thingie.split("/");
            String pack = split[0].replace("@", "");
            String name = split[1];
            int id = context.getResources().getIdentifier(name, pack, context.getPackageName());
            // A name that is not found gives id 0, and getString then throws; that failure, or
            // input without a slash, lands in the empty catch, so the original text is returned.
            thingie = context.getResources().getString(id);
        }
        catch(Exception e)
        {   
        }

        return thingie;
    }
}
