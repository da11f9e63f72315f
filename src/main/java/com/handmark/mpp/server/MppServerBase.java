/*
 * Sends one HTTP request to the configured server and passes the downloaded bytes to subclass
 * hooks. run retries Process, which resets state through onStart, builds the URL with ConstructURL
 * and the body with ConstructPOST, then calls doRequest to open an HttpURLConnection and read the
 * body into data. After that, Process either calls ProcessResponse or records an error code, and
 * run decides whether to retry or call ProcessFailure. Two requests are equal when their URL and
 * body strings match. The static usage counters are shared by every instance.
 */
package com.handmark.mpp.server;

import android.os.Build;
import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply TAG(). They may set SERVLET and override ProcessResponse, ProcessFailure,
 * initialize_proxy, addCustomConnectionInfo and processResponseHeaders to take part in the
 * request.
 */
public abstract class MppServerBase implements Runnable {

    /**
     * Connection Constants
     */
    private static final String GET = "GET";
    private static final String POST = "POST";

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String GZIP = "gzip";
    /**
     * Both defaults are 60 seconds; they are copied into per-instance fields that setReadTimeout
     * and setConnectTimeout can change before a request.
     */
    private static final int HTTP_READ_TIMEOUT = 60000; // milliseconds timeout value
    private static final int HTTP_CONNECT_TIMEOUT = 60000;// milliseconds timeout

    protected static final String LINK = "link";
    protected static final String SLASH = "/";
    protected static final String AND = "&";
    protected static final String AMP = "&amp";
    protected static final String EQUALS = "=";

    // Configuration property keys.
    protected static final String CLIENT = "mpp-client";
    protected static final String SERVER = "mpp-baseurl";
    protected static final String SERVER_SECURE = "mpp-baseurlSecure";

    // BRANDING
    protected static final String BRANDING = "mpp-branding";

    // URL PARAMS
    protected static final String UTF8 = "UTF8";
    /**
     * Query parameter names that ConstructURL sends with every built URL.
     */
    protected static final String DEVICE = "device";
    protected static final String VER = "v";
    protected static final String BR = "br";
    protected static final String TABLET = "tablet";
    protected static final String GW = "gw";
    protected static final String PL = "pl";
    protected static final String USER = "user";
    protected static final String DIST = "dist";

    /**
     * Sent in the body by ConstructPOST, with the edition as its value.
     */
    protected static final String LOCALE = "l";
    protected static final String USERAGENT = "ua";
    protected static final String FORMAT = "fmt";
    protected static final String PHN = "phn"; // Phone Number
    protected static final String PV = "pv"; // Platform Version
    protected static final String PW = "pw"; // Password
    protected static final String EPW = "epw"; // encrypted Password
    protected static final String WL = "wl";
    protected static final String AUTH_T = "auth_t";
    public static final int ENV_PROD = 0;
    public static final int ENV_QA = 1;
    public static final int ENV_DEV = 2;
    protected static final String ANDROID = "and";

    // Other identifiers
    protected static final String QUESTION_MARK = "?";
    /**
     * Bit flags OR-ed into mRequestFlags; ConstructURL tests each bit, so flags 3 adds both bio=1
     * and subcnt=1.
     */
    public static final int FLAG_REQUEST_BIO = 0x00000001;
    public static final int FLAG_REQUEST_SUBCNT = 0x00000002;

    // Data Usage
    private static final String KB_LABEL = " kb";
    /**
     * Static and shared by all instances; getSessionUsageDetailed prints each entry as one row,
     * and clearSessionUsage empties it.
     */
    protected static ArrayList<String> requestList = new ArrayList<String>();

    /**
     * Filled by doRequest only for a 200 response with at least one byte; it holds exactly the
     * bytes read, not decompressed, so isResponseZipped tells ProcessResponse whether the server
     * reported gzip.
     */
    public byte[] data;

    /**
     * Path appended after the endpoint and client segment, before the query parameters; if it ends
     * in '?', the first parameter follows it with no '&'.
     */
    protected String SERVLET = "";

    /**
     * Static total shown by getSessionUsage in whole kilobytes.
     */
    protected static long totalSessionBytes = 0; // Tracks
                                                 // total
                                                 // bytes
                                                 // used
                                                 // for this
                                                 // session
    protected ISupportProgress mProgress = null;
    protected int mReadTimeOut = HTTP_READ_TIMEOUT;
    protected int mConnectTimeOut = HTTP_CONNECT_TIMEOUT;
    /**
     * Extra attempts after the first, so 0 means a single Process call.
     */
    protected int mRetryCount = 0;

    /**
     * When false, a zero-byte result always fails; when true, it fails only if the status is not
     * 200.
     */
    protected boolean mZeroBytesAllowed = true;

    /**
     * Only used when ConstructURL builds the URL, that is, when mUrl is still empty.
     */
    public boolean mUseSecureConnection = false;
    /**
     * Last HTTP status, or the code Process substitutes for an exception; it stays 0 until a
     * response or error sets it.
     */
    protected int mResponseCode = 0;

    /**
     * Bytes read by the last attempt; onStart resets it to 0.
     */
    protected int mTotalBytes = 0;

    // Optional
    protected int mRequestFlags = 0;

    /**
     * Passed by run to Process; the two-argument constructor sets it from whether a non-empty body
     * was given.
     */
    protected boolean mDo_post = true;
    /**
     * When true, ConstructURL inserts the "mpp-client" configuration value as a path segment.
     */
    protected boolean mAppendClient = true;
    /**
     * Controls the Accept-Encoding header; disableGzipEncoding clears it.
     */
    protected boolean mGzipEncoded = true;
    /**
     * Set on each 200 response from its Content-Encoding header.
     */
    protected boolean mResponseGzipped = false;

    /**
     * A non-empty value short-circuits ConstructURL. doRequest and key also store the URL they use
     * here, so later attempts reuse it instead of rebuilding.
     */
    protected String mUrl = null;
    /**
     * Returned as-is by ConstructPOST when non-empty; doRequest stores "" here when given a null
     * body.
     */
    protected String mPostParams = null;
    /**
     * Sent as the Content-Type header for GET as well as POST, whenever it is non-empty.
     */
    protected String mContentType = "application/x-www-form-urlencoded;charset=utf-8";
    protected boolean isError = false;
    /**
     * Text set by subclasses through setResponeString or setErrorResponse; getResponeString turns
     * null into "".
     */
    protected String mResponse = null;

    /**
     * Used as the log tag for every Diagnostics call in this class.
     */
    protected abstract String TAG();

    public MppServerBase() {

        initialize_proxy();
    }

    public MppServerBase(ISupportProgress progressObj) {

        initialize_proxy();
        mProgress = progressObj;
    }

    public MppServerBase(String urlParams, String postParams) {
        mUrl = urlParams;
        if (postParams != null && postParams.length() > 0) {
            mPostParams = postParams;
            mDo_post = true;
        } else {
            mDo_post = false;
        }
    }

    /**
     * Adds '&' unless the builder is empty or ends in '?', then writes tag= and the UTF-8
     * URL-encoded value. For example, builder "s?x=1" with br and "a b" becomes "s?x=1&br=a+b"; a
     * null value leaves just "br=".
     */
    public void addParam(StringBuilder builder, String tag, String value) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '?') {
            builder.append(AND);
        }
        builder.append(tag);
        builder.append(EQUALS);
        if (value != null) {
            try {
                builder.append(URLEncoder.encode(value, UTF8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same separator rule as the String overload, but appends the number's text form
     * unencoded, e.g. "spv=1".
     */
    public void addParam(StringBuilder builder, String tag, int value) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '?') {
            builder.append(AND);
        }
        builder.append(tag);
        builder.append(EQUALS);
        builder.append(value);
    }

    public void addParam(StringBuilder builder, String tag, long value) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '?') {
            builder.append(AND);
        }
        builder.append(tag);
        builder.append(EQUALS);
        builder.append(value);
    }

    public void addParam(StringBuilder builder, String tag, float value) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '?') {
            builder.append(AND);
        }
        builder.append(tag);
        builder.append(EQUALS);
        builder.append(value);
    }

    public void addParam(StringBuilder builder, String tag, double value) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '?') {
            builder.append(AND);
        }
        builder.append(tag);
        builder.append(EQUALS);
        builder.append(value);
    }

    /**
     * Must be called before run or Process, because doRequest reads the flag while setting up the
     * connection.
     */
    public void disableGzipEncoding() {
        mGzipEncoded = false;
    }

    /**
     * ConstructURL reads the flags only when it builds the URL, and that URL is then cached in
     * mUrl, so set flags before the first build.
     */
    public void setRequestFlags(final int flags) {
        mRequestFlags = flags;
    }

    public int getRequestFlags() {
        return mRequestFlags;
    }

    public void setProgress(ISupportProgress progress) {
        mProgress = progress;
    }

    public boolean isResponeError() {
        return isError;
    }

    public String getResponeString() {
        return mResponse != null ? mResponse : "";
    }
    
    /**
     * A null builder leaves the previous response text in place.
     */
    public void setResponeString(StringBuilder response) {
        if (response != null) {
            mResponse = response.toString();
        }
    }    

    /**
     * Marks the error even when the builder is null, keeping any earlier text.
     */
    public void setErrorResponse(StringBuilder error) {
        if (error != null) {
            mResponse = error.toString();
        }
        isError = true;
    }

    public void setErrorResponse(String error) {
        mResponse = error;
        isError = true;
    }

    public void setRetryCount(int count) {
        mRetryCount = count;
    }

    public void setConnectTimeout(int msec) {
        mConnectTimeOut = msec;
    }

    public void setReadTimeout(int msec) {
        mReadTimeOut = msec;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Resets both static counters, affecting usage reports for every instance.
     */
    public static void clearSessionUsage() {
        totalSessionBytes = 0;
        requestList.clear();
    }

    /**
     * Returns "No Usage" when empty; otherwise returns a four-column header line followed by each
     * stored entry on its own line, exactly as stored.
     */
    public static String getSessionUsageDetailed() {
        String requests = null;
        if (requestList == null || requestList.size() == 0) {
            requests = "No Usage";
        } else {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("Request time").append(",");
            strBuilder.append("Response size").append(",");
            strBuilder.append("Request duration").append(",");
            strBuilder.append("Request type").append('\n');
            for (String str : requestList) {
                strBuilder.append(str).append('\n');
            }
            requests = strBuilder.toString();
        }
        return requests;
    }

    /**
     * Uses integer division, so 2047 bytes reports "1 kb".
     */
    public static String getSessionUsage() {
        return (totalSessionBytes / 1024) + KB_LABEL;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }

    //
    // To handle the proxy addition, if required.
    //
    protected void initialize_proxy() {
    }

    /**
     * Builds the URL and body and stores them in mUrl and mPostParams as a side effect, so later
     * equals calls compare the built values.
     */
    public String key() {
        StringBuilder key = new StringBuilder();
        mUrl = ConstructURL();
        mPostParams = ConstructPOST();
        key.append(mUrl).append(mPostParams);
        return key.toString();
    }

    @Override
    public int hashCode() {
        // Builds the key through key(), while equals only compares the stored fields, so two
        // requests compare equal by content only after both have been built, for example by being
        // hashed.
        return key().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Null-safe comparison: both fields null counts as equal, and exactly one null does not.
        boolean eq = false;
        if (o instanceof MppServerBase) {
            MppServerBase req = (MppServerBase) o;

            boolean url_eq = false;
            if (req.mUrl != null && mUrl != null) {
                url_eq = req.mUrl.equals(mUrl);
            } else {
                url_eq = req.mUrl == mUrl;
            }

            boolean post_eq = false;
            if (req.mPostParams != null && mPostParams != null) {
                post_eq = req.mPostParams.equals(mPostParams);
            } else {
                post_eq = req.mPostParams == mPostParams;
            }

            eq = url_eq && post_eq;
        }

        return eq;

    }

    @Override
    public void run() {
        try {
            // With mRetryCount 2, Process runs at most three times. Status 408, 204 and 400 are
            // retried; any other failure calls ProcessFailure once and stops. If the retryable
            // codes use up every try, ProcessFailure is never called.
            int tries = mRetryCount + 1;
            while (tries > 0) {
                // Check the result;
                boolean success = Process(mDo_post);
                if (success) {
                    break;
                } else if (mResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    Diagnostics.w(TAG(), "Request timed out.");
                } else if (mResponseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    Diagnostics.w(TAG(), "No content returned.");
                } else if (mResponseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    Diagnostics.w(TAG(), "BAD REQUEST returned.");
                } else {
                    // Any other failures.
                    ProcessFailure();
                    break; // Processed the result, get out of the loop
                }
                tries--;
            }
        } catch (EOFException ex) {
            Diagnostics.e(TAG(), ex);
        }
    }

    //
    // Process the downloaded data.
    // This is implemented by clients of this library.
    //
    public boolean ProcessResponse() throws EOFException {
        return false;
    }

    //
    // Handle failure responses.
    // This is implemented by clients of this library.
    //
    public void ProcessFailure() {
        // Base impl. Override by clients.
    }

    public static String getSecureServerEndpoint() {
        // Add the secure scheme.
        String url = AppSettings.getEnvPref();
        return url.replace("http:", "https:");
    }

    public static String getServerEndpoint() {
        return AppSettings.getEnvPref();
    }

    protected String ConstructURL() {
        if (mUrl != null && mUrl.length() > 0) {
            return mUrl;
        }

        StringBuilder strBuilder = new StringBuilder();
        if (mUseSecureConnection) {
            // Add the secure scheme.
            strBuilder.append(getSecureServerEndpoint());
        } else {
            strBuilder.append(getServerEndpoint());
        }

        if (mAppendClient) {
            if (!strBuilder.toString().endsWith(SLASH)) {
                strBuilder.append(SLASH);
            }
            strBuilder.append(Configuration.getProperty(CLIENT));
        }

        if (!strBuilder.toString().endsWith(SLASH)) {
            strBuilder.append(SLASH);
        }
        strBuilder.append(SERVLET);

        // Common non-post data to all request
        addParam(strBuilder, DEVICE, Build.MODEL);
        addParam(strBuilder, VER, Configuration.getMppVersion());

        addParam(strBuilder, "spv", 1);

        String mpp_branding = Configuration.getProperty(BRANDING);
        // The br parameter is sent only for a non-empty branding value.
        if (mpp_branding.length() > 0) {
            addParam(strBuilder, BR, mpp_branding);
        }

        if (Configuration.isTabletLayout()) {
            addParam(strBuilder, TABLET, 1);
        }

        addParam(strBuilder, GW, 1);
        addParam(strBuilder, PL, ANDROID);
        addParam(strBuilder, USER, UserCache.getInstance().getCurrentUser().getUser());
        addParam(strBuilder, DIST, AppSettings.getInstance().getDistribution());

        // Request flags.
        if ((mRequestFlags & FLAG_REQUEST_BIO) != 0) {
            addParam(strBuilder, "bio", 1);
        }

        if ((mRequestFlags & FLAG_REQUEST_SUBCNT) != 0) {
            addParam(strBuilder, "subcnt", 1);
        }

        return strBuilder.toString();
    }

    /**
     * The builder starts empty, so the first parameter gets no '&', giving
     * "pv=<platform>&l=<edition>".
     */
    protected String ConstructPOST() {
        if (mPostParams != null && mPostParams.length() > 0) {
            return mPostParams;
        }

        StringBuilder strPost = new StringBuilder();
        addParam(strPost, PV, Configuration.getPlatformVersion());
        addParam(strPost, LOCALE, Configuration.getEdition());

        return strPost.toString();
    }

    //
    // Download the data.
    // Other requests it posts the data.
    // @return true/false. False to indicate retry attempt.
    //
    public boolean Process(boolean doPost) throws EOFException {

        boolean success = true;

        try {
            onStart();

            String url = ConstructURL();
            String postParams = ConstructPOST();

            // Connect to the service
            mTotalBytes = doRequest(url, doPost, postParams);
            Diagnostics.d(TAG(), "bytes returned=" + mTotalBytes);
            // doRequest returns 0 both for an empty 200 and for any non-200 status, so the
            // branches below rely on mResponseCode to tell these cases apart.
            if (mTotalBytes > 0) {
                ProcessResponse();
            } else {
                // When no URL exists, doRequest returns 0 and leaves the code at 0. Here that code
                // becomes 204, which run retries; with zero bytes allowed, 0 is not 200, so the
                // request fails without a retry.
                if (!mZeroBytesAllowed) {
                    // if mResponseCode is > 0, mResponeCode is updated with
                    // http return code, otherwise
                    // it is 0 and zero bytes may means no contents returned
                    if (mResponseCode <= 0) {
                        mResponseCode = HttpURLConnection.HTTP_NO_CONTENT;
                    }
                    success = false;
                    isError = true;
                } else {
                    // If zero bytes is acceptable also check we didnt get an
                    // unexpected error code
                    // i.e. we get HTTPS issues like 401 errors.
                    if (mResponseCode != HttpURLConnection.HTTP_OK) {
                        success = false;
                        isError = true;
                    }
                }
            }

        } catch (SocketTimeoutException ex) {
            // SocketTimeoutException and MalformedURLException are subclasses of IOException, so
            // they must be caught first. A timeout maps to 408, which run retries, while the 500
            // and 503 mappings lead to ProcessFailure.
            mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
            success = false;
            isError = true;
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
            success = false;
            isError = true;
        } catch (IOException ex) {
            mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE;
            Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
            Diagnostics.w(TAG(), ex);
            success = false;
            isError = true;
        } catch (OutOfMemoryError ex) {
            Diagnostics.e(TAG(), ex);
            success = false;
            isError = true;
        } catch (Exception ex) {
            Diagnostics.e(TAG(), ex);
            success = false;
            isError = true;
        }

        // Runs after every attempt, including failed ones, and reports the final status to the
        // progress listener.
        onFinished(mResponseCode);
        return success;
    }

    // Wraps the connection logic
    public int doRequest(String url, boolean doPost, String postParams)
            throws MalformedURLException, IOException {
        // Overriding the url as there is use case where the params are appended to url after
        // overriding it.
        if (url != null && url.length() > 0)
            mUrl = url;

        // Nothing to request without a URL.
        if ((mUrl == null || mUrl.length() == 0)) {
            // Returns 0 with mResponseCode unchanged when neither the argument nor an earlier mUrl
            // supplies a URL.
            return 0;
        }

        // Allow clients to run get request by setting the
        // post as empty string.
        if (postParams != null) {
            mPostParams = postParams;
        } else {
            mPostParams = "";
            // A null body forces GET, and mPostParams is recorded as "" so key and equals see a
            // non-null value.
            doPost = false;
        }

        if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
            Diagnostics.d(TAG(), mUrl + mPostParams);
        }
        URL u = null;
        
        //  We should not append a post body to the url if the client is POST'ing.
        if (!doPost && postParams != null) {
        	// For GET, postParams is appended to mUrl's query: after '?' when mUrl has none yet,
        	// else after '&', unless mUrl already ends in '?' or postParams is empty.
        	String sep = (postParams.length() == 0 || mUrl.endsWith(QUESTION_MARK)) ? "" : (mUrl.contains(QUESTION_MARK) ? AND : QUESTION_MARK);
        	u = new URL(mUrl + sep + postParams);
        } else {
        	u = new URL(mUrl);
        }
     
        URLConnection conn = u.openConnection();

        // The cast succeeds only for http and https URLs; a ClassCastException for other schemes
        // reaches the generic Exception catch in Process.
        HttpURLConnection httpConn = (HttpURLConnection) conn;
        // set request params
        httpConn.setConnectTimeout(mConnectTimeOut);
        httpConn.setReadTimeout(mReadTimeOut);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);

        if (mGzipEncoded) {
            httpConn.setRequestProperty(ACCEPT_ENCODING, GZIP);
        }

        if (mContentType.length() > 0) {
            httpConn.setRequestProperty(CONTENT_TYPE, mContentType);
        }

        // Runs after the default headers are set and before the method is chosen or the body is
        // written, so it can still add or replace request properties.
        addCustomConnectionInfo(httpConn);

        // set method
        if (doPost && postParams != null) {
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod(POST);
            // Writing the body connects the request; getBytes() encodes it with the platform
            // default charset.
            httpConn.getOutputStream().write(postParams.getBytes());
        } else {
            httpConn.setDoOutput(false);
            httpConn.setRequestMethod(GET);
        }
        // connect
        mResponseCode = httpConn.getResponseCode();
        if (mResponseCode == HttpURLConnection.HTTP_OK) {
            // read data
            int totalRead = 0;
            BufferedInputStream bin = null;
            List<Buffer> buffers = null;
            final int BUF_SIZE = 8192;

            // Headers are handed to the subclass only for 200 responses, before the body is read.
            processResponseHeaders(httpConn.getHeaderFields());

            mResponseGzipped = GZIP.equalsIgnoreCase(httpConn.getContentEncoding());

            try {
                bin = new BufferedInputStream(httpConn.getInputStream(), BUF_SIZE);

                int len = BUF_SIZE;
                buffers = new ArrayList<Buffer>();
                // Each read gets a fresh 8192-byte array and may fill only part of it. For
                // example, 20000 bytes might arrive as 8192, 8192 and 3616, giving three chunks
                // and a totalRead of 20000. The loop ends when read returns -1.
                while ((len) != -1) {
                    byte[] buf = new byte[BUF_SIZE];
                    len = bin.read(buf, 0, buf.length);
                    if (len > 0) {
                        totalRead += len;
                        Buffer buffer = new Buffer();
                        buffer.buffer = buf;
                        buffer.bytes = len;
                        buffers.add(buffer);
                    }
                }
            } catch (OutOfMemoryError ex) {
                Utils.tryMemoryRecovery();
                ex.printStackTrace();
            } finally {
                if (bin != null) {
                    bin.close();
                }
                httpConn.disconnect();
            }

            // Copies the valid prefix of each chunk into one array sized totalRead, clearing each
            // chunk's array after copying so it can be collected during the copy.
            if (totalRead > 0 && buffers != null) {
                try {
                    data = new byte[totalRead];
                    int x = 0;
                    for (int i = 0; i < buffers.size(); i++) {
                        Buffer buffer = buffers.get(i);
                        for (int j = 0; j < buffer.bytes && x < totalRead; j++) {
                            data[x++] = buffer.buffer[j];
                        }
                        buffer.buffer = null;
                    }
                } catch (OutOfMemoryError ex) {
                    Utils.tryMemoryRecovery();
                    ex.printStackTrace();
                }
            }
            return totalRead;
        } else {
            // mResponseCode keeps the status, so Process can classify this failure.
            Diagnostics.w(TAG(), "\tmResponseCode=" + mResponseCode);
            httpConn.disconnect();
            // Return error case;
            return 0;
        }
    }

    public boolean isResponseZipped() {
        return mResponseGzipped;
    }

    /**
     * Hook for setting extra request properties; it runs before the connection is made.
     */
    protected void addCustomConnectionInfo(HttpURLConnection connection) {
        // To be implemented by clients.
    }

    /**
     * Receives the map from getHeaderFields for 200 responses only.
     */
    protected void processResponseHeaders(Map<String, List<String>> headers) {
        // To be implemented by client.
    }

    // Internal functions
    protected void onStart() {
        // Resets the per-attempt counters so a retry starts clean; exceptions from the progress
        // listener are printed and swallowed so they cannot abort the request.
        try {
            mTotalBytes = 0;
            isError = false;
            if (mProgress != null) {
                mProgress.onStartProgress(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener exceptions are swallowed here too, so Process still returns its result.
     */
    protected void onFinished(int status) {
        try {
            if (mProgress != null) {
                mProgress.onFinishedProgress(this, status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One chunk from the read loop; bytes counts how many leading entries of buffer are valid.
     */
    private class Buffer {
        public byte[] buffer = null;
        public int bytes = 0;
    }

}
