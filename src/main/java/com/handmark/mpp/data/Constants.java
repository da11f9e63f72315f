/*
 * Holds shared constants and league lookups. It defines fixed strings for punctuation, enclosure
 * types and key names, plus integer sport ids that the static helpers below translate.
 * leagueFromCode turns a lowercase league code into an id and leagueDescFromId turns the id back.
 * leagueTitleFromId gives a display title, and the three is-methods group ids by kind. No state is
 * held, so the methods can be called in any order.
 */
package com.handmark.mpp.data;

public class Constants {

	public static final String COMMA = ",";
	public static final String PLUS = "+";
	public static final String AMPERSAND = "&";
	public static final String DASH = "-";
	public static final String EQUALS = "=";
	public static final String PERCENT = "%";
	public static final String SEMICOLON = ";";
	public static final String QUESTION_MARK = "?";
	public static final String OPEN_BRACKET = "[";
	public static final String CLOSE_BRACKET = "]";
	public static final String OPEN_PAREN = "(";
	public static final String CLOSE_PAREN = ")";
	public static final String DOT = ".";
	public static final String NEWLINE = "\n";
	public static final String SPACE = " ";
	/**
	 * EnclosureBase uses this as the default for all four of its string fields, so an unset field
	 * reads as empty rather than null.
	 */
	public static final String EMPTY = "";
	public static final String UNDERSCORE = "_";
	public static final String ASTERISK = "*";
	public static final String FORWARD_SLASH = "/";
	public static final String COLON = ":";
	public static final String AT_SIGN = "@";
	public static final String DIGIT_ZERO = "0";
	public static final String DIGIT_ONE = "1";
	public static final String BOLD_OPEN = "<b>";
	public static final String BOLD_CLOSE = "</b>";
	/**
	 * Degree sign U+00B0, written as a Unicode escape so the source stays ASCII.
	 */
	public static final String DEGREES = "\u00b0";


	public static final String REQUIRED = "REQUIRED";
	public static final String OPTIONAL = "OPTIONAL";
	
	// Generic strings
	public static final String NO = "N";
	/**
	 * Flag values are the single letters Y and N; the boolean words are kept separately below as
	 * lowercase strings.
	 */
	public static final String YES = "Y";
	public static final String NULL = "null";
	public static final String FALSE = "false";
	public static final String TRUE = "true";

	public static final String TYPE_LOGO = "logo";
	public static final String TYPE_HTML = "text/html";
	public static final String TYPE_THUMB = "thumb";  // when set on an enclosure, the type is stored as TYPE_THUMB_DIRECT
	public static final String TYPE_THUMB_DIRECT = "thumb-direct";
	/**
	 * The image, audio, video and application types end in a slash because Enclosure matches them
	 * as prefixes with startsWith, so any subtype such as image/jpeg or video/mp4 qualifies; the
	 * other type strings are compared whole.
	 */
	public static final String TYPE_IMAGE = "image/";
	public static final String TYPE_IMAGE_DIRECT = "image-direct";
	public static final String TYPE_IMAGE_TINY = "image-tiny";
	public static final String TYPE_AUDIO = "audio/";
	public static final String TYPE_VIDEO = "video/";
	public static final String TYPE_APPLICATION = "application/";
	public static final String TYPE_FS = "fs";

    public static final String TYPE_SOCCER_MATCH = "sports-soccer-matches-detail";
    public static final String TYPE_FOOTBALL_MATCH = "sports-football-matches-detail";

	public static final String NEVER = "never";
	public static final String ALWAYS = "always";

	/**
	 * Sport ids are used as case labels in the switches below, so each must stay a distinct
	 * compile-time constant. The numbering has gaps at 9 and 11. The value -1 marks an
	 * unrecognised league, which leagueFromCode returns and every other lookup here sends to its
	 * default.
	 */
	public static final int     SPORT_UNKNOWN = -1;
	public static final int     SPORT_AMERICAN_FOOTBALL = 0;
	public static final int     SPORT_AMERICAN_FOOTBALL_COLLEGE = 1;
	public static final int     SPORT_ICE_HOCKEY = 2;
	public static final int     SPORT_BASEBALL = 3;
	public static final int     SPORT_BASKETBALL = 4;
	public static final int     SPORT_BASKETBALL_COLLEGE_M = 5;
	/**
	 * Women's college basketball has no code in leagueFromCode or leagueDescFromId, so it only
	 * reaches isCollegeLeague when the id is passed in directly.
	 */
	public static final int     SPORT_BASKETBALL_COLLEGE_W = 6;
	/**
	 * Curling, golf, rugby and tennis, like SPORT_MORESPORTS, have no league code, so
	 * leagueDescFromId returns unknown for them.
	 */
	public static final int     SPORT_CURLING = 7;
	public static final int     SPORT_GOLF = 8;
	public static final int     SPORT_RUGBY = 10;
	public static final int     SPORT_TENNIS = 12;
	public static final int     SPORT_NASCAR = 13;
    public static final int     SPORT_FORM1 = 14;
	/**
	 * Soccer ids run contiguously from 15 to 28.
	 */
	public static final int     SPORT_EPL = 15;
	public static final int     SPORT_MLS = 16;
	public static final int     SPORT_LIGA = 17;
	public static final int     SPORT_SCOT = 18;
	public static final int     SPORT_BUND = 19;
	public static final int     SPORT_FRAN = 20;
	public static final int     SPORT_SERI = 21;
	public static final int     SPORT_BELG = 22;
	public static final int     SPORT_CHLG = 23;
	public static final int     SPORT_UEFA = 24;
	public static final int     SPORT_HOLL = 25;
	public static final int     SPORT_FMF = 26;
	public static final int     SPORT_BRAZ = 27;
    public static final int     SPORT_ARGE = 28;

	public static final int     SPORT_MORESPORTS = 99;
	
	/**
	 * Key strings; their values mix upper case, lower case with an extra_ prefix and one with a
	 * space (MY STOCKS), so callers must use the constants rather than retype the text.
	 */
	public static final String EXTRA_MODULE_ID = "extra_module_id";
	public static final String EXTRA_MODULE_NAME = "extra_module_name";
	public static final String EXTRA_LOCATION_DESC = "LOCATION_DESC";
	public static final String EXTRA_RECENTLYVIEWED = "RECENTLYVIEWED";
	public static final String EXTRA_MYSTOCKS = "MY STOCKS";
	public static final String EXTRA_TEAMID = "TEAM_ID";
	public static final String EXTRA_PLAYERID = "PLAYER_ID";
	public static final String EXTRA_LAYOUT_ID = "LAYOUT_ID";
	public static final String EXTRA_STORYID = "STORY_ID";
	public static final String EXTRA_CACHETOUSE = "CACHETOUSE";
	public static final String EXTRA_CUSTOMADAPTER = "CUSTOMADAPTER";
	public static final String EXTRA_WEBVIEWURL = "WebViewUrl";
	public static final String EXTRA_CHANNELID = "CHANNELID";
	public static final String EXTRA_CHANNELPATH = "CHANNELPATH";
	public static final String EXTRA_ITEMSCOUNT = "ITEMSCOUNT";
	public static final String EXTRA_NAVIGATOR = "NAVIGATOR";
	public static final String EXTRA_SUBNAVIGATOR = "SUBNAVIGATOR";
	public static final String EXTRA_ACTIVITYCONTROLLER = "ACTIVITYCONTROLLER";
	public static final String EXTRA_ITEMSORDER = "ITEMS_ORDER";
	public static final String EXTRA_NEWCHANNEL = "NEWCHANNEL";
	public static final String EXTRA_GENRE = "GENRE";
	public static final String EXTRA_BOOKMARKID = "BOOKMARKID";
	public static final String EXTRA_ALREADY_VIEWING = "ALREADYVIEWING";
	public static final String EXTRA_FROMPUSHMESSAGE = "FROMPUSHMESSAGE";

    /**
     * EXTRA_REPLY_MESSAGE's value is extra_message, and EXTRA_DIALOG_MODE's value has no extra_
     * prefix.
     */
    public static final String EXTRA_ATTRIBUTE = "extra_attribute";
	public static final String EXTRA_SUBBOOKMARK = "extra_subbookmark";
	public static final String EXTRA_TOPBOOKMARK = "extra_topbookmark";
	public static final String EXTRA_SHADEPOS = "extra_shadepos";
	public static final String EXTRA_NOOPTIONMENU = "extra_nooptionmenu";
	public static final String EXTRA_REPLY_MESSAGE = "extra_message";
	public static final String EXTRA_DIALOG_MODE = "dialogmode";


    /**
     * Maps a league code to its sport id by exact, case-sensitive comparison, so nfl gives 0 but
     * NFL falls through to SPORT_UNKNOWN (-1). A null code throws NullPointerException at the
     * first equals. It recognises 22 codes, the same strings leagueDescFromId returns, so
     * leagueFromCode(leagueDescFromId(id)) gives id back for each of those ids.
     */
    public static int leagueFromCode (String league_code)
	{
		if (league_code.equals("nfl"))
			return SPORT_AMERICAN_FOOTBALL;
		// A plain if here behaves the same as else if, because each matched branch returns.
		if (league_code.equals("cfb"))
			return SPORT_AMERICAN_FOOTBALL_COLLEGE;
		else if (league_code.equals("nhl"))
			return SPORT_ICE_HOCKEY;
		else if (league_code.equals("mlb"))
			return SPORT_BASEBALL;
		else if (league_code.equals("nba"))
			return SPORT_BASKETBALL;
		else if (league_code.equals("cbk"))
			return SPORT_BASKETBALL_COLLEGE_M;
		else if (league_code.equals("nascar"))
			return SPORT_NASCAR;
		else if (league_code.equals("f1"))
			return SPORT_FORM1;
		else if (league_code.equals("epl"))
			return SPORT_EPL;
		else if (league_code.equals("mls"))
			return SPORT_MLS;
		else if (league_code.equals("liga"))
			return SPORT_LIGA;
		else if (league_code.equals("scot"))
			return SPORT_SCOT;
		else if (league_code.equals("bund"))
			return SPORT_BUND;
		else if (league_code.equals("fran"))
			return SPORT_FRAN;
		else if (league_code.equals("seri"))
			return SPORT_SERI;
		else if (league_code.equals("belg"))
			return SPORT_BELG;
		else if (league_code.equals("chlg"))
			return SPORT_CHLG;
		else if (league_code.equals("uefa"))
			return SPORT_UEFA;
		else if (league_code.equals("holl"))
			return SPORT_HOLL;
		else if (league_code.equals("fmf"))
			return SPORT_FMF;
		else if (league_code.equals("braz"))
			return SPORT_BRAZ;
		else if (league_code.equals("arge"))
			return SPORT_ARGE;
		else
			return SPORT_UNKNOWN;
	}
	
	/**
	 * Inverse of leagueFromCode: returns the lowercase code for each of the 22 mapped ids and
	 * unknown for anything else. For example, 15 gives epl and 8 (golf) gives unknown, and passing
	 * unknown back to leagueFromCode yields SPORT_UNKNOWN.
	 */
	public static String leagueDescFromId(int league_id)
	{
		switch (league_id)
		{
		case SPORT_AMERICAN_FOOTBALL:
			return "nfl";
		case SPORT_AMERICAN_FOOTBALL_COLLEGE:
			return "cfb";
		case SPORT_ICE_HOCKEY:
			return "nhl";
		case SPORT_BASEBALL:
			return "mlb";
		case SPORT_BASKETBALL:
			return "nba";
		case SPORT_BASKETBALL_COLLEGE_M:
			return "cbk";
		case SPORT_NASCAR:
			return "nascar";
		case SPORT_FORM1:
			return "f1";
		case SPORT_EPL:
			return "epl";
		case SPORT_MLS:
			return "mls";
		case SPORT_LIGA:
			return "liga";
		case SPORT_SCOT:
			return "scot";
		case SPORT_BUND:
			return "bund";
		case SPORT_FRAN:
			return "fran";
		case SPORT_SERI:
			return "seri";
		case SPORT_BELG:
			return "belg";
		case SPORT_CHLG:
			return "chlg";
		case SPORT_UEFA:
			return "uefa";
		case SPORT_HOLL:
			return "holl";
		case SPORT_FMF:
			return "fmf";
		case SPORT_BRAZ:
			return "braz";
		case SPORT_ARGE:
			return "arge";
		default:
			return "unknown";
		}
	}
	
	/**
	 * Display title for an id. The first eight ids in leagueFromCode's list get capitalised names
	 * such as NCAA Football or Formula 1, while soccer ids return the same lowercase code as
	 * leagueDescFromId. The fallback is Unknown with a capital U, so it does not equal
	 * leagueDescFromId's unknown.
	 */
	public static String leagueTitleFromId(int league_id)
	{
		switch (league_id)
		{
		case SPORT_AMERICAN_FOOTBALL:
			return "NFL";
		case SPORT_AMERICAN_FOOTBALL_COLLEGE:
			return "NCAA Football";
		case SPORT_ICE_HOCKEY:
			return "NHL";
		case SPORT_BASEBALL:
			return "MLB";
		case SPORT_BASKETBALL:
			return "NBA";
		case SPORT_BASKETBALL_COLLEGE_M:
			return "NCAA Basketball";
		case SPORT_NASCAR:
			return "NASCAR";
		case SPORT_FORM1:
			return "Formula 1";
		case SPORT_EPL:
			return "epl";
		case SPORT_MLS:
			return "mls";
		case SPORT_LIGA:
			return "liga";
		case SPORT_SCOT:
			return "scot";
		case SPORT_BUND:
			return "bund";
		case SPORT_FRAN:
			return "fran";
		case SPORT_SERI:
			return "seri";
		case SPORT_BELG:
			return "belg";
		case SPORT_CHLG:
			return "chlg";
		case SPORT_UEFA:
			return "uefa";
		case SPORT_HOLL:
			return "holl";
		case SPORT_FMF:
			return "fmf";
		case SPORT_BRAZ:
			return "braz";
		case SPORT_ARGE:
			return "arge";
		default:
			return "Unknown";
		}
	}

	/**
	 * Returns true if the given league is a form of motor-racing.
	 */
	public static boolean isMotorRacing(int league_id) {
		boolean result;
		// Only NASCAR (13) and Formula 1 (14) count; every other id, including SPORT_UNKNOWN,
		// falls to false.
		switch (league_id) {
			case SPORT_NASCAR:
			case SPORT_FORM1:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
	
	
	/**
	 * Returns true if the given league is college football or men's or women's college basketball.
	 */
	public static boolean isCollegeLeague(int league_id) {
		boolean result;
		// Ids 1, 5 and 6 fall through to the single true branch; any other id gives false.
		switch (league_id) {
			case SPORT_AMERICAN_FOOTBALL_COLLEGE:
			case SPORT_BASKETBALL_COLLEGE_M:
			case SPORT_BASKETBALL_COLLEGE_W:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Returns true if the given league is a soccer league.
	 */
	public static boolean isSoccerLeague(int league_id) {
		boolean result;
		// The fourteen cases are exactly ids 15 through 28, so a new soccer id must also be listed
		// here to be recognised.
		switch (league_id) {
			case SPORT_EPL:
			case SPORT_MLS:
			case SPORT_LIGA:
			case SPORT_SCOT:
			case SPORT_BUND:
			case SPORT_FRAN:
			case SPORT_SERI:
			case SPORT_BELG:
			case SPORT_CHLG:
			case SPORT_UEFA:
			case SPORT_HOLL:
			case SPORT_FMF:
			case SPORT_BRAZ:
			case SPORT_ARGE:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

}
