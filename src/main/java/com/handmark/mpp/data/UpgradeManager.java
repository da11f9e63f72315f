/*
 * Checks a remote XML upgrade list on a background thread, picks the first entry that matches this
 * install, and stores it in a private SharedPreferences file. The singleton caches the stored
 * upgrade in `item`. UpgradeItem loads and saves that cache against the preferences, and its
 * clear() wipes the preferences, deletes the APK and nulls the cache. When an entry carries an APK
 * link, downloadApk writes the file to storage and counts attempts in the preferences.
 * performUpgrade then installs that file, or otherwise opens the browser link. isUpgradeCheckTime
 * and isUpgradeNagTime limit the check and the prompt to once per calendar day, except that a
 * required upgrade is prompted on every call.
 */
package com.handmark.mpp.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.HttpRequest;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpgradeManager {
    private static final String TAG = "UpgradeManager";
    /**
     * Weak, so the manager can be reclaimed when no caller holds it; getInstance then builds a new
     * one whose `item` cache starts null and is reloaded from preferences on demand.
     */
    private static WeakReference<UpgradeManager> instance;
    private static final String PREFS_NAME = "upgrade_prefs";
    private static final String last_upgrade_check = "last_upgrade_check";
    private static final String last_upgrade_nag = "last_upgrade_nag";
    private static final String apk_download_attempts = "apk_download_attempts";
    /**
     * This key doubles as the existence flag: upgradeExists treats any non-empty stored type as a
     * pending upgrade, and clear() writes it back to an empty string.
     */
    private static final String type = "type";
    /**
     * Cached stored upgrade: set by getUpgradeItem or by ResponseHandler when a new entry is
     * accepted, and reset to null by UpgradeItem.clear, so the next getUpgradeItem reloads from
     * preferences.
     */
    private UpgradeItem item;

    public static UpgradeManager getInstance() {
        // Rebuilds when no reference was ever made or the referent has been collected.
        if (instance == null || instance.get() == null) {
            instance = new WeakReference<UpgradeManager>(
                    new UpgradeManager());
        }
        return instance.get();
    }

    private UpgradeManager() {
    }

    /**
     * Returns -1 if current version is less than provided, 0 if equal, 1 if
     * current is greater than provided
     */
    private static int currentVersionComparator(String ver) {

        // Compares dotted versions numerically part by part, so leading zeros are ignored and
        // "1.02" against "1.2" returns 0.
        try {
            // if identical we are current, a trivial case
            if (ver.equals(Configuration.getVersionName())) {
                return 0;
            }

            // split string on periods
            String[] currentVersionParts = Configuration.getVersionName()
                    .split("\\.");
            String[] targetVersionParts = ver.split("\\.");

            // Only the common prefix is compared: current "2.10" against "2.9" returns 1 at the
            // second part because 10 > 9, even though the text sorts lower.
            for (int i = 0; (i < currentVersionParts.length)
                    && (i < targetVersionParts.length); i++) {
                int currentVersionElt = Integer.parseInt(currentVersionParts[i]);
                int targetVersionElt = Integer.parseInt(targetVersionParts[i]);
                // if this element of the current version is greater than the
                // target we don't need to upgrade
                if (currentVersionElt > targetVersionElt)
                    return 1;
                else if (currentVersionElt < targetVersionElt)
                    return -1;
            }

            // With an equal prefix, the version with more parts is the newer.
            if (currentVersionParts.length != targetVersionParts.length)
                return currentVersionParts.length > targetVersionParts.length ? 1 : -1;
        } catch (Exception ex) {
            // Any parse failure, such as a part like "1b", or a null argument failing on equals,
            // makes the current version count as older, so a matching upgrade stays pending.
            Diagnostics.e(TAG, ex);
            return -1;
        }
        // Reached only when every compared part and the part counts are equal.
        return 0;
    }

    /**
     * Runs the request with no progress reporter and returns at once; the outcome is only visible
     * later through the preferences and the `item` cache.
     */
    public void checkForUpgrades() {
        Thread thread = new Thread(new UpgradeRequest(null), TAG);
        thread.start();
    }

    /**
     * Static and reads preferences directly, so it works before any UpgradeItem has been loaded.
     */
    public static boolean upgradeExists() {
        return Configuration.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(type, "")
                .length() > 0;
    }

    /**
     * Returns null when nothing is stored; the UpgradeItem constructor loads from preferences only
     * if upgradeExists.
     */
    public UpgradeItem getUpgradeItem() {
        if (item == null && upgradeExists()) {
            item = new UpgradeItem();
        }
        return item;
    }

    /**
     * Returns true for a required upgrade on every call and for an optional one once per calendar
     * day, but returns false while an APK still has to be downloaded, starting that download
     * instead.
     */
    public boolean isUpgradeNagTime() {
        // isCurrentUpgradeComplete runs first and calls getUpgradeItem; when it returns false,
        // `item` is loaded, so the field can be read directly below.
        if (!isCurrentUpgradeComplete() && upgradeExists()) {
            if (item.isApkDownload() && !item.apkDownloaded) {
                // Retries while fewer than 3 attempts are recorded, or whenever no browser link
                // exists to fall back on; for example, 3 attempts and an empty link still start
                // another download.
                if (getApkDownloadAttempts() < 3
                        || item.getUpgradeLink().length() == 0) {
                    Runnable downloadTask = new Runnable() {
                        public void run() {
                            downloadApk();
                        }
                    };
                    Thread thread = new Thread(downloadTask, "Download apk");
                    thread.start();
                    return false;
                } else {
                    // too many failed download attempts, fall back to the
                    // upgrade link
                    Diagnostics
                            .w(TAG,
                                    "max attempts to download apk reached, switching to link upgrade");
                    // Emptying the APK link and saving makes isApkDownload false from now on, so
                    // later calls skip the download branch and prompt using the browser link.
                    item.upgradeDownloadLink = "";
                    item.save();
                }
            }

            if (getUpgradeItem().isRequiredUpgrade()) {
                return true;
            }

            // nag about this upgrade at most once a day
            SharedPreferences settings = Configuration.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            long ts = settings.getLong(last_upgrade_nag, 0);
            Date dt = new Date(ts);

            // A stored 0 means no prompt was ever recorded; the new timestamp is written before
            // returning true, so a second call on the same day returns false.
            if (ts == 0 || !Utils.isToday(dt)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong(last_upgrade_nag, new Date().getTime());
                SharedPreferencesCompat.apply(editor);
                return true;
            }
        }

        return false;
    }

    /**
     * A check is allowed when nothing is stored, or when the stored upgrade is still unsatisfied
     * and either has no APK or its APK is already downloaded. If the stored upgrade is now
     * satisfied, isCurrentUpgradeComplete clears it and this call returns false; the next call
     * finds nothing stored and may check.
     */
    public boolean isUpgradeCheckTime() {
        // don't check for upgrades while an upgrade apk is still pending
        // download
        if (!upgradeExists()
                || (!isCurrentUpgradeComplete() && (!getUpgradeItem()
                        .isApkDownload() || item.apkDownloaded))) {

            // check for upgrades at most once a day
            SharedPreferences settings = Configuration.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            long ts = settings.getLong(last_upgrade_check, 0);
            Date dt = new Date(ts);

            // The timestamp is only read here; UpgradeRequest.run writes it through
            // setUpgradeCheckedTime before sending the request.
            if (ts == 0 || !Utils.isToday(dt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the request is sent, so a failed request still counts as that day's check.
     */
    private void setUpgradeCheckedTime() {
        SharedPreferences.Editor editor = Configuration.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(last_upgrade_check, new Date().getTime());
        SharedPreferencesCompat.apply(editor);
    }

    private void resetApkDownloadAttempts() {
        SharedPreferences.Editor editor = Configuration.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(apk_download_attempts, 0);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Read-modify-write of the stored counter; it starts from 0 when the key is absent.
     */
    private void bumpApkDownloadAttempts() {
        SharedPreferences settings = Configuration.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(apk_download_attempts,
                settings.getInt(apk_download_attempts, 0) + 1);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Compared against 3 in isUpgradeNagTime; reset to 0 after a full download and whenever the
     * handler accepts a new entry.
     */
    private int getApkDownloadAttempts() {
        return Configuration.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(
                        apk_download_attempts, 0);
    }

    /**
     * Has a side effect: when the running version is at or above the stored target, the stored
     * upgrade and its APK are cleared and `item` becomes null. No stored upgrade also counts as
     * complete.
     */
    private boolean isCurrentUpgradeComplete() {
        UpgradeItem upgradeItem = getUpgradeItem();
        if (upgradeItem != null) {
            // if the upgrade version is satisfied clear this upgrade
            if (currentVersionComparator(upgradeItem.upgradeVersion) >= 0) {
                upgradeItem.clear();
                return true;
            }
        } else
            return true;

        return false;
    }

    public void clearUpgrade() {
        // Checking first avoids creating an empty UpgradeItem just to clear it.
        if (upgradeExists())
            this.getUpgradeItem().clear();
    }

    /**
     * Does nothing if the upgrade is already satisfied; otherwise tries a downloaded APK first and
     * falls back to the browser link, finishing the host and the configured activity in either
     * case.
     */
    public void performUpgrade(Activity host) {

        if (!isCurrentUpgradeComplete()) {
            UpgradeItem item = this.getUpgradeItem();

            // first we run the downloaded apk if there is one
            if (item != null && item.isApkDownloaded()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Same directory plus file name that downloadApk writes to, so the name
                    // depends on the stored upgradeVersion.
                    File apkfile = new File(item.getApkDownloadPath()
                            + item.getApkDownloadFileName());
                    if (apkfile.exists()) {
                        intent.setDataAndType(Uri.fromFile(apkfile),
                                "application/vnd.android.package-archive");
                        Context context = Configuration.getActivityContext();

                        // Starting an activity from an application context on Android requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        if (context == null) {
                            context = Configuration.getApplicationContext();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        context.startActivity(intent);

                        // Both finish calls share one try, so a failure in the cast or a null
                        // activity context is only logged as a warning.
                        try {
                            host.finish();
                            ((Activity) Configuration.getActivityContext())
                                    .finish();
                        } catch (Exception ex) {
                            Diagnostics.w(TAG, ex);
                        }

                        // Returns only when the file existed and the installer was started; a
                        // missing file or an exception falls through to the browser link.
                        return;
                    }
                } catch (Exception e) {
                    Diagnostics.e(TAG, e);
                }

            }

            // `item` is non-null here because isCurrentUpgradeComplete returned false only after
            // loading a stored upgrade.
            String upgradePage = item.getUpgradeLink();

            if (upgradePage.length() > 0) {
                // upgradeViaBrowser reads the `item` field, which the getUpgradeItem call above
                // has already filled.
                this.upgradeViaBrowser();

                try {
                    host.finish();
                    ((Activity) Configuration.getActivityContext()).finish();
                } catch (Exception ex) {
                    Diagnostics.w(TAG, ex);
                }
            } else {
                Diagnostics.e(TAG, "No upgrade to perform!");
            }
        }
    }

    private void upgradeViaBrowser() {
        try {
            if (item != null) {
                String upgradePage = item.getUpgradeLink();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(upgradePage));
                Context context = Configuration.getActivityContext();

                // Same application-context fallback and new-task flag as the APK install path.
                if (context == null) {
                    context = Configuration.getApplicationContext();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                context.startActivity(intent);
            }
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
    }

    // One download at a time: the nag check may start another while one is running.
    private synchronized void downloadApk() {
        // Without a stored upgrade there is nothing to download, and the attempt counter is left
        // unchanged.
        if (!upgradeExists())
            return;

        // Counted before any network work, so a missing link, a bad status or an exception each
        // use up an attempt; only a complete copy resets the counter.
        bumpApkDownloadAttempts();

        final UpgradeItem item = this.getUpgradeItem();
        String apkUrl = item.getUpgradeDownloadLink();
        Diagnostics.d(TAG, apkUrl);

        if (apkUrl.length() == 0)
            return;

        URL url = null;
        File apkFile = null;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        FileOutputStream fileOutput = null;
        try {
            url = new URL(apkUrl);

            Diagnostics.v(TAG, "upgrade will be saved to "
                    + item.getApkDownloadPath() + item.getApkDownloadFileName());
            apkFile = new File(item.getApkDownloadPath()
                    + item.getApkDownloadFileName());

            // Removes a partial or stale file from an earlier attempt before writing.
            if (apkFile.exists()) {
                apkFile.delete();
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type",
                    "application/vnd.android.package-archive");

            urlConnection.connect();

            // A non-200 status leaves no file and keeps apkDownloaded false, so a later prompt
            // check may retry.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                urlConnection.disconnect();
                return;
            }

            fileOutput = new FileOutputStream(apkFile);
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
            return;
        }

        try {
            try {
                is = urlConnection.getInputStream();

                // Copies the response in 8 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[8192];
                int bufferLength = 0;

                while ((bufferLength = is.read(buffer, 0, buffer.length)) != -1) {
                    fileOutput.write(buffer, 0, bufferLength);
                }

                // Marked downloaded, and saved to preferences by setDownloadedApk, only after the
                // whole stream was written without an exception.
                item.setDownloadedApk(true);

                resetApkDownloadAttempts();
            } finally {
                // Closed whether or not the copy succeeded; the logged size shows how much of the
                // file was written.
                if (fileOutput != null) {
                    fileOutput.close();
                    Diagnostics.v(TAG, "saved apk size " + apkFile.length());
                }

                if (is != null) {
                    is.close();
                }

                urlConnection.disconnect();
            }
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
    }

    /**
     * Requests the upgrades file over http and parses the response with SAX
     * to find an upgrade for this application.
     */
    public class UpgradeRequest implements Runnable {
        private static final String TAG_REQUEST = "UpgradeRequest";
        /**
         * May be null, as checkForUpgrades passes null; it is handed to HttpRequest unchanged.
         */
        private ISupportProgress progress;

        public UpgradeRequest(ISupportProgress progress) {
            this.progress = progress;
        }

        public void run() {

            String url = Configuration.getUpgradesFileUrl();

            // Only URLs starting with "http" are requested; anything else is logged as not
            // configured.
            if ((url != null) && url.startsWith("http")) {
                // if we are in debug mode (which gives us 4) add some
                // randomness to the requests
                if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
                    // Adds the current time as a new query string or as an extra parameter,
                    // depending on whether a '?' is already present.
                    if (url.indexOf('?') == -1)
                        url += "?" + System.currentTimeMillis();
                    else
                        url += "&" + System.currentTimeMillis();
                }

                Diagnostics.i(TAG_REQUEST, "checking for upgrades @ " + url);

                // Recorded before the request, so isUpgradeCheckTime stays false for the rest of
                // the day even if the request fails.
                setUpgradeCheckedTime();

                HttpRequest request = new HttpRequest();
                request.setProgress(progress);
                try {

                    // The response is parsed only when a positive byte count comes back; otherwise
                    // stored state is left as it was.
                    int bytesReceived = request.doRequest(url, false, null);

                    if (bytesReceived > 0) {
                        Diagnostics.v(
                                TAG,
                                "Upgrade response @ version '"
                                        + Configuration.getVersionName()
                                        + "' :");
                        Diagnostics.v(TAG, new String(request.data, "UTF8"));

                        InputStream str = new ByteArrayInputStream(request.data);

                        // The buffered body is wrapped for decompression only when HttpRequest
                        // reports it as compressed.
                        if (request.isResponseZipped()) {
                            str = new GZIPInputStream(str);
                        }

                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        SAXParser sp = spf.newSAXParser();

                        XMLReader xr = sp.getXMLReader();
                        // never resolve external entities from the response
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        ResponseHandler handler = new ResponseHandler();
                        xr.setContentHandler(handler);
                        xr.parse(new InputSource(str));

                        // Parsing is synchronous, so the handler's save and download have finished
                        // before the stream is closed.
                        str.close();
                    }
                } catch (Exception e) {
                    Diagnostics.e(TAG_REQUEST, e);
                }
            } else {
                Diagnostics.w(TAG_REQUEST, "upgrade url not configured");
            }
        }

        /**
         * Walks the document once and accepts the first upgradeItem that passes every filter. The
         * platform and dist flags scope the search to matching sections and are reset when those
         * elements close. `done` then ignores the rest of the document.
         */
        public class ResponseHandler extends DefaultHandler {
            private static final String ANDROID = "android";
            private static final String tagUpgradeList = "upgradeList";
            private static final String tagPlatform = "platform";
            private static final String tagDist = "dist";
            private static final String tagUpgradeItem = "upgradeItem";
            private static final String attName = "name";
            private static final String attLang = "lang";
            private static final String attLevel = "level";
            private static final String attToVer = "toVersion";
            private static final String attLinkAtt = "upgradeLink";
            private static final String attApkAtt = "upgradeApk";
            private static final String attMinVer = "minVersion";
            private static final String attAccount = "accounts";
            private static final String attTablet = "tabletOnly";
            /**
             * Starts true so that items outside any platform element are considered.
             */
            private boolean isAndroidPlatform = true;
            private boolean isCorrectDist = true;
            private boolean done = false;
            private StringBuilder upgradeMessage = new StringBuilder();
            UpgradeItem upgrade;

            public void startElement(String uri, String name, String qName,
                    Attributes atts) {
                if (done)
                    return;

                // A platform with no name, or named "android", matches; any other name hides its
                // contents until the element ends.
                if (name.equals(tagPlatform)) {
                    // make sure this is for any platform that we match
                    String nameAtt = getSafeAtt(atts, attName);
                    if (nameAtt.length() > 0 && !nameAtt.equals(ANDROID)) {
                        isAndroidPlatform = false;
                    } else {
                        isAndroidPlatform = true;
                    }
                } else if (isAndroidPlatform) {
                    if (name.equals(tagDist)) {
                        String nameAtt = getSafeAtt(atts, attName);
                        if (nameAtt.length() > 0
                                && !nameAtt.equals(Configuration
                                        .getDistribution())) {
                            // Only ever set false here; endElement for dist sets it back to true.
                            isCorrectDist = false;
                        }
                    } else if (isCorrectDist && name.equals(tagUpgradeItem)) {
                        // Each filter below returns early with `upgrade` still null, so later
                        // upgradeItem elements are still examined.
                        String langAtt = getSafeAtt(atts, attLang);
                        String tabletOnlyAtt = getSafeAtt(atts, attTablet);
                        String minVerAtt = getSafeAtt(atts, attMinVer);
                        String toVerAtt = getSafeAtt(atts, attToVer);
                        String accountsAtt = getSafeAtt(atts, attAccount);
                        
                        // check for a language match
                        if (langAtt.length() > 0
                                && !langAtt.equals(Configuration.getLanguage())) {
                            return;
                        }
                        
                        // check for tablet only configuration if we are not tablet
                        if (tabletOnlyAtt.length() > 0 && tabletOnlyAtt.equals("true") && !Configuration.isTabletLayout()) {
                            return;
                        }

                        // check for a minimum version match
                        if (minVerAtt.length() > 0
                                && currentVersionComparator(minVerAtt) < 0) {
                            return;
                        }

                        // check for a target version match
                        if (toVerAtt.length() > 0
                                && currentVersionComparator(toVerAtt) >= 0) {
                            return;
                        }

                        // check for account match
                        if (accountsAtt.length() > 0) {
                            // Accounts are split on commas and compared case-insensitively but not
                            // trimmed, so "a, b" yields " b", which will not match "b".
                            String[] accountsToTarget = accountsAtt.split(",");
                            boolean forMe = false;
                            for (String account : accountsToTarget) {
                                if (account
                                        .toLowerCase()
                                        .equals(UserCache.getInstance()
                                                .getCurrentUser().getUser()
                                                .toLowerCase())) {
                                    forMe = true;
                                    break;
                                }
                            }

                            if (!forMe) {
                                return;
                            }
                        }

                        // by this point evaluate the item
                        Diagnostics
                                .i(TAG, "valid upgrade found!");
                        // Starts a fresh message buffer; characters appends all text from here
                        // until the item closes, including text of any nested elements.
                        upgradeMessage = new StringBuilder();
                        // A newly accepted entry gets a fresh attempt budget, even if it later
                        // turns out to equal the stored upgrade.
                        resetApkDownloadAttempts();
                        // The UpgradeItem constructor loads the currently stored values when an
                        // upgrade exists, and the lines below overwrite all but the message and
                        // apkDownloaded fields.
                        upgrade = new UpgradeItem();

                        String levelAtt = getSafeAtt(atts, attLevel);
                        String upgradeLinkAtt = getSafeAtt(atts, attLinkAtt);
                        String upgradeApkAtt = getSafeAtt(atts, attApkAtt);

                        // The level is uppercased before being compared with Constants.REQUIRED;
                        // any other or missing level becomes optional.
                        if (levelAtt.length() > 0
                                && levelAtt.toUpperCase().equals(Constants.REQUIRED)) {
                            upgrade.upgradeType = Constants.REQUIRED;
                        } else {
                            upgrade.upgradeType = Constants.OPTIONAL;
                        }

                        upgrade.upgradeDownloadLink = upgradeApkAtt;
                        upgrade.upgradeLink = upgradeLinkAtt;
                        // May be empty when the entry has no toVersion, which also sets the APK
                        // file name to "upgrade_.apk".
                        upgrade.upgradeVersion = toVerAtt;
                    }
                }
            }

            /**
             * Missing attributes become empty strings, so the checks above test length instead of
             * null.
             */
            private String getSafeAtt(Attributes atts, String att) {
                String value = atts.getValue(att);

                if (value == null)
                    value = "";

                return value;
            }

            public void endElement(String uri, String name, String qName)
                    throws SAXException {
                if (done)
                    return;

                // `upgrade` is non-null only after an item passed the filters, so closing a
                // rejected upgradeItem does nothing here.
                if (name.equals(tagUpgradeItem) && upgrade != null) {
                    if (upgradeMessage != null) {
                        upgrade.upgradeMessage = upgradeMessage.toString();
                    }

                    // if we have a new upgrade item, replace the current item
                    // and perform downloading
                    if (item == null || !item.equals(upgrade)) {
                        item = upgrade;
                        upgrade.save();
                        downloadApk();
                    }

                    // Stops all further handling, including the cleanup at the end of upgradeList.
                    done = true;
                } else if (name.equals(tagPlatform)) {
                    isAndroidPlatform = true;
                } else if (name.equals(tagDist)) {
                    isCorrectDist = true;
                } else if (name.equals(tagUpgradeList) && upgrade == null) {
                    Diagnostics.i(TAG_REQUEST,
                            "Upgrade check completed, no upgrades for me");
                    // clear existing upgrade items from previous version
                    if (upgradeExists()) {
                        getUpgradeItem().clear();
                    }
                }
            }

            /**
             * Text before any accepted item is ignored.
             */
            public void characters(char[] ch, int start, int length) {
                if (upgrade != null) {
                    upgradeMessage.append(ch, start, length);
                }
            }
        }
    }

    /**
     * Inner class that mirrors the stored upgrade fields; clear() nulls the outer `item` so the
     * manager's cache stays in step with the preferences.
     */
    public class UpgradeItem {
        private static final String download_link = "dlink";
        private static final String link = "link";
        private static final String message = "message";
        private static final String version = "version";
        private static final String downloaded = "downloaded";
        private String upgradeType = "";
        private String upgradeDownloadLink = "";
        private String upgradeLink = "";
        private String upgradeMessage = "";
        private String upgradeVersion = "";
        private boolean apkDownloaded = false;

        public UpgradeItem() {
            // Loads only when a type is stored; otherwise every field keeps its empty default.
            if (upgradeExists()) {
                load();
            }
        }

        public boolean isApkDownloaded() {
            return apkDownloaded;
        }

        /**
         * Saves every field, not just the flag, so unsaved edits to other fields are written too.
         */
        public void setDownloadedApk(boolean apkDownloaded) {
            this.apkDownloaded = apkDownloaded;

            save();
        }

        public void load() {
            SharedPreferences settings = Configuration.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Falls back to optional when no type key exists.
            this.upgradeType = settings.getString(type, Constants.OPTIONAL);
            this.upgradeDownloadLink = settings.getString(download_link, "");
            this.upgradeLink = settings.getString(link, "");
            this.upgradeMessage = settings.getString(message, "");
            this.upgradeVersion = settings.getString(version, "");
            this.apkDownloaded = settings.getBoolean(downloaded, false);
        }

        /**
         * Empties every key, which makes upgradeExists false, and deletes the APK named from this
         * object's upgradeVersion, so it must run before that version changes.
         */
        private void clear() {
            SharedPreferences settings = Configuration.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(type, "");
            editor.putString(download_link, "");
            editor.putString(link, "");
            editor.putString(message, "");
            editor.putString(version, "");
            editor.putBoolean(downloaded, false);
            SharedPreferencesCompat.apply(editor);

            File f = new File(getApkDownloadPath() + getApkDownloadFileName());

            if (f.exists()) {
                f.delete();
            }

            // Nulls the outer cache; because the stored type is now empty, getUpgradeItem returns
            // null until a new upgrade is saved.
            item = null;
        }

        public void save() {
            Diagnostics.w(TAG, "saving " + upgradeType + " upgrade with message:" + upgradeMessage);
            SharedPreferences settings = Configuration.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(type, this.upgradeType);
            editor.putString(download_link, this.upgradeDownloadLink);
            editor.putString(link, this.upgradeLink);
            editor.putString(message, this.upgradeMessage);
            editor.putString(version, this.upgradeVersion);
            editor.putBoolean(downloaded, this.apkDownloaded);

            SharedPreferencesCompat.apply(editor);
        }

        public String getApkDownloadPath() {
            return Configuration.getSDCardRoot() + Configuration.sdlocation();
        }

        /**
         * Dots become underscores: version "2.1.3" gives "upgrade_2_1_3.apk".
         */
        public String getApkDownloadFileName() {
            return "upgrade_"
                    + upgradeVersion.replaceAll("\\.", "_")
                    + ".apk";
        }

        public boolean isOptionalUpgrade() {
            return upgradeType.equals(Constants.OPTIONAL);
        }

        public boolean isRequiredUpgrade() {
            return upgradeType.equals(Constants.REQUIRED);
        }

        /**
         * An APK-based upgrade is one with a non-empty download link; isUpgradeNagTime empties the
         * link after repeated failed downloads.
         */
        public boolean isApkDownload() {
            return this.getUpgradeDownloadLink().length() > 0;
        }

        public String getUpgradeType() {
            return upgradeType == null ? "" : upgradeType;
        }

        public String getUpgradeDownloadLink() {
            return upgradeDownloadLink == null ? "" : upgradeDownloadLink;
        }

        public String getUpgradeLink() {
            return upgradeLink == null ? "" : upgradeLink;
        }

        public String getUpgradeMessage() {
            return upgradeMessage == null ? "" : upgradeMessage;
        }

        public String getUpgradeVersion() {
            return upgradeVersion == null ? "" : upgradeVersion;
        }

        /**
         * Used by ResponseHandler to detect an unchanged entry; apkDownloaded is deliberately left
         * out of the comparison.
         */
        public boolean equals(Object item) {
            if (item instanceof UpgradeItem) {
                UpgradeItem u = (UpgradeItem) item;

                if (u.upgradeDownloadLink.equals(upgradeDownloadLink)
                        && u.upgradeLink.equals(upgradeLink)
                        && u.upgradeMessage.equals(upgradeMessage)
                        && u.upgradeType.equals(upgradeType)
                        && u.upgradeVersion.equals(upgradeVersion)) {
                    return true;
                }
            }

            return false;
        }
    }
}
