/*
 * Checks the layout resources and configuration values the app depends on. The layout test
 * resolves each name in LAYOUTS by reflection on R.layout, then checks the id's entry name and
 * that the layout inflates. The properties test gives Configuration an activity context and reads
 * values that point at the local machine.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.handmark.mmlib.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @org.junit.Before
    public void freshProcess() throws Exception {
        androidhost.AppHost.freshProcess();
    }
    /** Every layout the code names. */
    static final String[] LAYOUTS = { "about_fragment", "browse_fragment", "browse_layout", "browse_list_item", "channel_fragment",
        "createaccount_fragment", "dialog_env", "dialog_gopro", "dialog_message", "dialog_optin", "dialog_optout",
        "dialog_remove_channel", "dialog_sign_out", "dialog_whatsnew", "favorite_quickaction_item", "forgotsignin_fragment",
        "fragment_activity", "guide_top_item", "invalid_view_layout", "menu_list_item", "navigator_main", "news_article_include",
        "news_gallery_include", "news_gallery_item", "news_items_detail", "news_layout", "news_layout_compact", "no_faves_item",
        "oms_message_dialog", "optin_fragment", "photo_details_activity", "photo_viewer_item", "pull_to_refresh_header_listview_top",
        "pull_to_refresh_header_scrollview_bottom", "pull_to_refresh_header_scrollview_top", "quickaction_dialog",
        "quickaction_popup_day", "rate_dialog", "section_header", "signin_fragment", "start", "themed_quickaction_header",
        "themed_quickaction_item", "video_activity", "webview_activity" };

    @Test
    public void everyLayoutTheCodeNamesInflatesUnderItsGivenId() throws Exception {
        // A plain Activity is enough as a themed context for inflating every layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (String name : LAYOUTS) {
            // getField throws NoSuchFieldException when a name has no R.layout constant, which
            // fails the test. getInt(null) works because the field is static.
            int id = R.layout.class.getField(name).getInt(null);
            // Comparing entry names catches an id constant that resolves to some other resource.
            assertEquals(name, activity.getResources().getResourceEntryName(id));
            // A throwaway FrameLayout parent with attachToRoot false lets layout params resolve
            // without adding the view. The name is the failure message, so a failure identifies
            // the layout.
            assertNotNull(name, inflater.inflate(id, new FrameLayout(activity), false));
        }
    }

    @Test
    public void propertiesPointTheAppAtThisMachine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Configuration needs the activity context before getProperty can read the properties.
        Configuration.setActivityContext(activity);
        assertEquals("gw", Configuration.getProperty("mpp-client"));
        assertEquals("GoogleMarket", Configuration.getDistribution());
        assertEquals("http://127.0.0.1/upgrades.xml", Configuration.getProperty("upgrade_xml_url"));
        assertEquals("http://127.0.0.1/mpp", AppSettings.getEnvPref());
    }
}
