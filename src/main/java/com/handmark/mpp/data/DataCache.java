/*
 * Holds the raw bytes a server sent for one data set and persists them by handing itself to
 * CacheFileTool. On load, the stored bytes are parsed again with the subclass's SAX handler, so
 * the subclass rebuilds its state from the same bytes. Subclasses supply the handler, the file
 * name and hooks that run after a save and after a load.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A cache of the bytes a server sent, parsed by the subclass's handler and kept in an internal
 * file (getFilename; null keeps it in memory only).
 */
public abstract class DataCache implements ISerializable {

    protected long _lastUpdated = 0;
    private byte[] mBytes = new byte[0];

    protected abstract String TAG();

    protected abstract String getFilename();

    public abstract DefaultHandler getParser();

    public abstract void onContentParsed(Object content);

    /**
     * Stores the bytes, stamps the time, writes the file, then runs onSaveInstance.
     */
    public void save(byte[] data) {
        // The bytes are kept as given, without being parsed here; they are parsed only when they
        // are loaded back from the file.
        mBytes = data;
        _lastUpdated = System.currentTimeMillis();
        // With a null file name nothing is written, but the hook still runs.
        if (getFilename() != null) {
            new CacheFileTool(getFilename(), Configuration.getApplicationContext(), false).Save(this);
        }
        onSaveInstance();
    }

    /**
     * Reads and parses the file, if there is one, then runs onInstanceLoaded.
     */
    public void LoadFromCache() {
        // With no file name there is nothing to load, and onInstanceLoaded is not called.
        if (getFilename() == null)
            return;
        new CacheFileTool(getFilename(), Configuration.getApplicationContext(), false).Load(this);
        onInstanceLoaded();
    }

    protected void onSaveInstance() {
    }

    protected void onInstanceLoaded() {
    }

    protected void onParseLoadedBytes(byte[] bytes) throws ParserConfigurationException, SAXException, IOException {
        parseXmlBytes(bytes);
    }

    protected void parseXmlBytes(byte[] bytes) throws ParserConfigurationException, SAXException, IOException {
        InputStream stream = new ByteArrayInputStream(bytes);
        // The bytes 0x1f 0x8b open a gzip stream, so compressed data is unpacked first, and plain
        // XML is read as it is.
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
            stream = new GZIPInputStream(stream);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader xmlReader = factory.newSAXParser().getXMLReader();
        // Every external entity resolves to empty input, so parsing reads nothing beyond the given
        // bytes.
        xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        xmlReader.setContentHandler(getParser());
        xmlReader.parse(new InputSource(stream));
    }

    @Override
    public boolean Serialize(DataOutputStream writer) throws IOException {
        // The record is the time stamp, then the length, then the bytes; three bytes take 8 + 4 +
        // 3 = 15 bytes.
        writer.writeLong(_lastUpdated);
        writer.writeInt(mBytes.length);
        writer.write(mBytes);
        return true;
    }

    @Override
    public boolean Deserialize(DataInputStream reader, int version) throws IOException {
        long lastUpdated = reader.readLong();
        // A truncated file makes readFully throw an IOException, which goes to the caller.
        byte[] bytes = new byte[reader.readInt()];
        reader.readFully(bytes);
        // The bytes and the time are kept only after the parse succeeds, so a failed parse leaves
        // the earlier state as it was.
        try {
            onParseLoadedBytes(bytes);
        } catch (SAXException | ParserConfigurationException e) {
            Diagnostics.e(TAG(), e);
            return false;
        }
        mBytes = bytes;
        _lastUpdated = lastUpdated;
        return true;
    }
}
