/*
 * Robolectric tests for the data layer, each starting from the state that AppHost.freshProcess
 * sets up. The catalog tests load one fixed XML string into GroupDataCache in three ways: by
 * parsing it, by saving it and reloading from disk, and by saving gzip-compressed bytes. All three
 * are checked with the same assertCatalogTree. The remaining tests each check one behaviour:
 * colour and genre parsing, a setting that survives a restart, upgrade-list parsing, widget and
 * user caches that reload what they saved, and Utils.hashUnique as raw RSA.
 */
package com.handmark.mpp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.handmark.mpp.common.Base64;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * One folder F1 ("News") holds two bookmarks: B1, whose channel 101 is default and coloured,
     * and B2, whose channel 102 is hidden. assertCatalogTree checks these exact ids and titles, so
     * an edit here must be matched there.
     */
    static final String CATALOG = "<catalog>"
            + "<bookmark id=\"F1\"><title>News</title>"
            + "<bookmark id=\"B1\"><channel id=\"101\"><title>World</title><behavior default=\"1\" clrF00=\"1\"/></channel></bookmark>"
            + "<bookmark id=\"B2\"><channel id=\"102\"><title>Secret</title><behavior hidden=\"1\"/></channel></bookmark>"
            + "</bookmark></catalog>";

    /**
     * Runs before every test. The region test also calls freshProcess mid-test to start over with
     * only what was written to storage.
     */
    @Before
    public void dropCaches() throws Exception {
        androidhost.AppHost.freshProcess();
    }

    /**
     * Parses into a temporary CATALOG cache rather than going through getCatalog, so the save
     * tests can compare a direct parse with what getCatalog later loads from disk.
     */
    private static GroupDataCache parsedCatalog(byte[] bytes) throws Exception {
        GroupDataCache cache = GroupDataCache.getTempInstance(GroupDataCache.CATALOG);
        cache.parseXmlBytes(bytes);
        return cache;
    }

    /**
     * "G000" is the root id the tests use, and its only child is the News folder. Hidden B2 is
     * left out of F1's children but can still be found by id through getChannelById and
     * getBookmarkById.
     */
    private static void assertCatalogTree(GroupDataCache cache) {
        ArrayList<Bookmark> top = cache.getChildBookmarks("G000");
        assertEquals(1, top.size());
        assertEquals("News", top.get(0).getTitle());
        ArrayList<Bookmark> shown = cache.getChildBookmarks("F1");
        assertEquals("hidden bookmark is skipped", 1, shown.size());
        Bookmark world = shown.get(0);
        assertEquals("101", world.getChannelId());
        // The path joins the folder title and the bookmark title with "/".
        assertEquals("News/World", world.getPath());
        assertTrue(world.isDefault());
        assertTrue(world.hasColor());
        // The three-digit "clrF00" must come out as 0xFFFF0000. Each digit is doubled (F to FF, 0
        // to 00) and a full alpha byte is added.
        assertEquals(0xFFFF0000, world.getColor());
        assertEquals("Secret", cache.getChannelById("102").getTitle());
        assertTrue(cache.getBookmarkById("B2").isHidden());
    }

    @Test
    public void catalogXmlFillsGroupDataCache() throws Exception {
        assertCatalogTree(parsedCatalog(CATALOG.getBytes("UTF-8")));
    }

    @Test
    public void savedCatalogLoadsBackFromDisk() throws Exception {
        // The same bytes are parsed and saved. destroyCaches then drops the in-memory caches, so
        // getCatalog has to rebuild the tree from the saved file, and the file counts as fresh
        // right after saving.
        parsedCatalog(CATALOG.getBytes("UTF-8")).save(CATALOG.getBytes("UTF-8"));
        GroupDataCache.destroyCaches();
        GroupDataCache loaded = GroupDataCache.getCatalog();
        assertCatalogTree(loaded);
        assertFalse(GroupDataCache.isStale(GroupDataCache.CATALOG));
    }

    @Test
    public void gzipBytesFromTheNetworkLoadBack() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The try block closes the gzip stream before toByteArray is called. Closing is what
        // writes the gzip trailer; without it the saved bytes would be a truncated stream.
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(CATALOG.getBytes("UTF-8"));
        }
        // Only compressed bytes are saved and nothing is parsed first, so getCatalog must detect
        // and inflate gzip itself.
        GroupDataCache.getTempInstance(GroupDataCache.CATALOG).save(zipped.toByteArray());
        GroupDataCache.destroyCaches();
        assertCatalogTree(GroupDataCache.getCatalog());
    }

    @Test
    public void catalogEntriesKeepSixDigitColoursTheFeaturedGenreAndSaveWithoutAnId() throws Exception {
        Bookmark blue = new Bookmark();
        // With six digits, only the alpha byte is added: "1565C0" becomes 0xFF1565C0.
        blue.setAttributes("[clr1565C0]");
        assertTrue(blue.hasColor());
        assertEquals(0xFF1565C0, blue.getColor());
        assertEquals(Channel.IDX_FEATURED, Channel.getGenreIndexFromPath("Featured"));
        // A Group built from empty attributes, which therefore has no id, must still serialise and
        // report success.
        assertTrue(new Group(new AttributesImpl()).Serialize(new DataOutputStream(new ByteArrayOutputStream())));
    }

    @Test
    public void theSavedRegionOutlivesTheFirstPropertyRead() throws Exception {
        // commit() writes synchronously, so the region is in storage before freshProcess discards
        // in-memory state.
        AppSettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mpp-region", "uk").commit();
        androidhost.AppHost.freshProcess();
        assertEquals("uk", Configuration.getRegion());
        assertFalse(Configuration.supportsEditions());
    }

    @Test
    public void anUpgradeOneVersionPartLongerIsTaken() throws Exception {
        // toVersion is the running version name with one more dotted part. For example, if the
        // name were 3.2 the offer would be 3.2.1, which must count as newer.
        String xml = "<upgradeList><upgradeItem toVersion=\"" + Configuration.getVersionName() + ".1\" upgradeLink=\"http://cdn.example/app\">Newer</upgradeItem></upgradeList>";
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        // The response handler is an inner class of an UpgradeRequest, which is itself an inner
        // class of the manager instance. It is fed straight from a SAX parser over the string.
        reader.setContentHandler(UpgradeManager.getInstance().new UpgradeRequest(null).new ResponseHandler());
        reader.parse(new InputSource(new StringReader(xml)));
        assertTrue(UpgradeManager.upgradeExists());
    }

    @Test
    public void aNewWidgetsSettingsAreSaved() {
        // Clearing the singleton makes getInstance build a new cache. The second clear below
        // proves that setConfigured(7) reached storage and was not only kept in memory.
        WidgetDataCache._SingleInstance = null;
        WidgetDataCache.getInstance().setConfigured(7);
        WidgetDataCache._SingleInstance = null;
        assertTrue(WidgetDataCache.getInstance().isConfigured(7));
    }

    @Test
    public void userCacheKeepsTheCurrentUser() {
        UserCache.reset();
        MppCurrentUser user = UserCache.getInstance().getCurrentUser();
        assertNotNull(user);
        user.setUser("alice");
        user.setPassword("secret");
        // save() must run before reset, because reset drops the in-memory user and the reload can
        // only see what was saved.
        UserCache.getInstance().save();
        UserCache.reset();
        MppCurrentUser reloaded = UserCache.getInstance().getCurrentUser();
        assertEquals("alice", reloaded.getUser());
        assertEquals("secret", reloaded.getPassword());
        assertFalse(reloaded.isAnonymous());
    }

    @Test
    public void hashUniqueIsRawRsaOfTheBytes() throws Exception {
        BigInteger n = new BigInteger("93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
        String hash = Utils.hashUnique("secret");
        byte[] raw = Base64.decode(hash);
        // The decoded hash must be 128 bytes, so a result with leading zero bytes still has to be
        // padded to full length.
        assertEquals(128, raw.length);
        // Expected value: the plain text's bytes read as an unsigned big-endian number, raised to
        // 17, modulo n. new BigInteger(1, raw) ignores leading zeros, so the comparison is
        // numeric.
        BigInteger expected = new BigInteger(1, "secret".getBytes()).modPow(BigInteger.valueOf(17), n);
        assertEquals(expected, new BigInteger(1, raw));
    }
}
