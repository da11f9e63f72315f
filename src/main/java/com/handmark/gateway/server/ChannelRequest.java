/*
 * Fetches one channel's items as XML, parses them into a temporary ChannelItemsCache, and saves
 * the raw bytes there on success. The ETag from each response is stored per channel in preferences
 * and sent back as If-None-Match on the next request for that channel. A body that fails to parse
 * clears the stored tag and marks the request as a server error. The POST is the base parameters
 * followed by the channel id, item and size limits, and two fixed flags.
 */
package com.handmark.gateway.server;

import android.util.Log;

import com.handmark.gateway.data.ChannelItemsCache;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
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

public class ChannelRequest extends MppRSSBase {
    /**
     * Temporary cache obtained for this channel id. It supplies the SAX handler and receives the
     * raw bytes after a successful parse.
     */
    private ChannelItemsCache mTempCache;
    private String mChannelId;

    public ChannelRequest(ISupportProgress progress, String channelid)
    {
        super(progress);
        mTempCache = ChannelItemsCache.getTempInstance(channelid);
        mChannelId = channelid;
        // Turns off the base class's zero-bytes allowance for channel fetches.
        mZeroBytesAllowed = false;
    }

    @Override
    protected String TAG() {
        return "ChannelRequest";
    }

    public String getChannelId() {
        return mChannelId;
    }

    public ChannelItemsCache getCache() {
        return mTempCache;
    }

    @Override
    protected String ConstructPOST()
    {
        // Clear mPostParams before rebuilding the POST
        mPostParams = null;
        // Channel parameters are appended after whatever super.ConstructPOST builds, so the base
        // parameters come first.
        StringBuilder strBuilder = new StringBuilder(super.ConstructPOST());
        addParam(strBuilder, "remain", mChannelId);
        addParam(strBuilder, "maxitems", Configuration.max_items_per_folder());
        addParam(strBuilder, "maxsize", Configuration.getMaxSize());
        addParam(strBuilder, "tf", 1);
        addParam(strBuilder, "im", 1);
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
            // data holds the whole response body in memory. It is wrapped in a GZIP stream only
            // when the response is flagged as gzipped.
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

            // save is reached only if parse returned without throwing, so bytes that failed to
            // parse are never written to the cache.
            mTempCache.save(data);
            read = true;

        } catch (SAXException e) {
            // A SAXException is only printed. read stays false, so it is handled below as a
            // failure, like any other throwable.
            e.printStackTrace();
        } catch (Throwable e) {
            Diagnostics.e(TAG(), e);
        }
        // A body that could not be read is a failure, and its tag is dropped so the next request
        // fetches the channel again.
        if (!read) {
            Preferences.setSimplePref("etag-channel-" + mChannelId, null);
            mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            isError = true;
        }
        return read;
    }

    @Override
    protected void addCustomConnectionInfo(HttpURLConnection connection)
    {
        String eTAG = Preferences.getSimplePref("etag-channel-" + mChannelId, null);

        // When no tag is stored, or the stored tag is empty, no If-None-Match header is sent and
        // the request is unconditional.
        if (eTAG != null && eTAG.length() > 0) {
            if (Diagnostics.getInstance()
                    .isEnabled(Log.INFO)) {
                Diagnostics.e(TAG(), "If-None-Match=" + eTAG);
            }
            connection.setRequestProperty("If-None-Match", eTAG);
        }

        // Base connection settings are applied after the conditional header has been set.
        super.addCustomConnectionInfo(connection);
    }

    @Override
    protected void processResponseHeaders(Map<String, List<String>> headers)
    {
        // Only the first ETag value is stored, under the same per-channel key that
        // addCustomConnectionInfo reads. A response without an ETag leaves the previous tag in
        // place.
        if (headers != null && headers.containsKey("ETag")) {
            List<String> values = headers.get("ETag");
            if (values != null && values.size() > 0) {
                String etag = values.get(0);

                if (Diagnostics.getInstance()
                        .isEnabled(Log.INFO)) {
                    Diagnostics.e(TAG(), "etag=" + etag);
                }

                String etagKey = "etag-channel-" + mChannelId;
                Preferences.setSimplePref(etagKey, etag);
            }
        }
    }
}
