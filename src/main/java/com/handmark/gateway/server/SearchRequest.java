/*
 * Runs a keyword search through the search servlet and parses the XML result into a temporary
 * ChannelItemsCache requested with the fixed id "100". It follows the same conditional-request
 * pattern as a channel fetch, but all searches share one stored ETag under a single fixed
 * preference key instead of one per keyword. A failed parse clears that tag, sets a server-error
 * code and returns false. Unlike a channel fetch, a successful result is not saved to the cache.
 */
package com.handmark.gateway.server;

import android.util.Log;

import com.handmark.gateway.data.ChannelItemsCache;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSSBase;
import com.handmark.utils.Preferences;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SearchRequest extends MppRSSBase {
    private ChannelItemsCache mTempCache;
    private String mKey;

    public SearchRequest(ISupportProgress progress, String keyword)
    {
        super(progress);
        // Switches the base class's SERVLET to the search endpoint; it must be set before any
        // request is built.
        SERVLET="search?";
        // The cache is requested with the same id for every keyword.
        mTempCache = ChannelItemsCache.getTempInstance("100");
        mZeroBytesAllowed = false;
        mKey = keyword;
    }

    public String getKeyword() {
        return mKey;
    }

    @Override
    protected String TAG() {
        return "SearchRequest";
    }

    public ChannelItemsCache getCache() {
        return mTempCache;
    }

    @Override
    protected String ConstructPOST()
    {
        // Clear mPostParams before rebuilding the POST
        mPostParams = null;
        StringBuilder strBuilder = new StringBuilder();
        // Base parameters come first, then the fixed search parameters and the keyword. maxitems
        // is fixed at 50 here, unlike the Configuration value used for a channel fetch.
        strBuilder.append(super.ConstructPOST());
        addParam(strBuilder, "items", "1");
        addParam(strBuilder, "f", "100");
        addParam(strBuilder, "maxitems", "50");
        addParam(strBuilder, "key", mKey);
        return strBuilder.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException {
        InputStream is;
        SAXParser sp;
        XMLReader xr;
        SAXParserFactory spf;
        boolean read = false;
        try
        {
            final ByteArrayInputStream stm = new ByteArrayInputStream(data);
            is = (InputStream) stm;
            if (mResponseGzipped) {
                is = new GZIPInputStream(stm);
            }
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();

            // Never resolve external entities
            xr.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            xr.setContentHandler(mTempCache.getParser());
            xr.parse(new InputSource(is));
            stm.close();
            // read becomes true as soon as the parse completes, because nothing is saved
            // afterwards.
            read = true;

        } catch (SAXException e) {
            // A SAXException is only printed. read stays false, so it is handled below as a
            // failure.
            e.printStackTrace();
        } catch (Throwable e) {
            Diagnostics.e(TAG(), e);
        }
        // A body that could not be read is a failure, and the search tag is dropped so the next
        // search fetches again.
        if (!read) {
            Preferences.setSimplePref("etag-channel-200", null);
            mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            isError = true;
        }
        return read;
    }

    @Override
    protected void addCustomConnectionInfo(HttpURLConnection connection)
    {
        // One tag is kept for all searches, so whatever the keyword, the tag from the most recent
        // search response is sent.
        String eTAG = Preferences.getSimplePref("etag-channel-200", null);

        if (eTAG != null && eTAG.length() > 0) {
            if (Diagnostics.getInstance()
                    .isEnabled(Log.INFO)) {
                Diagnostics.e(TAG(), "If-None-Match=" + eTAG);
            }
            connection.setRequestProperty("If-None-Match", eTAG);
        }

        super.addCustomConnectionInfo(connection);
    }

    @Override
    protected void processResponseHeaders(Map<String, List<String>> headers)
    {
        // Only the first ETag value is kept, overwriting the previous search's tag. A reply
        // without an ETag leaves the stored tag unchanged.
        if (headers != null && headers.containsKey("ETag")) {
            List<String> values = headers.get("ETag");
            if (values != null && values.size() > 0) {
                String etag = values.get(0);

                if (Diagnostics.getInstance()
                        .isEnabled(Log.INFO)) {
                    Diagnostics.e(TAG(), "etag=" + etag);
                }

                String etagKey = "etag-channel-200";
                Preferences.setSimplePref(etagKey, etag);
            }
        }
    }
}
