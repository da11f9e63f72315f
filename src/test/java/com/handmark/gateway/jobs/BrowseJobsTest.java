/*
 * Exercises the browse screen and the navigation drawer from the navigator state prepared by
 * NavigatorJobs. The tests cover the Discover categories, moving from a category to a folder to a
 * channel, starring browse rows, removing drawer channels by long press, and the tablet layout.
 * browse() opens Discover from the drawer. findGallery locates the category gallery in the view
 * tree, and longPressInDrawer removes or keeps a drawer channel through its dialog.
 */
package com.handmark.gateway.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import androidhost.AppHost;

import com.handmark.gateway.fragments.BrowseFragment;
import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.GroupDataCache;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest extends NavigatorJobs {

    private void browse() throws Exception {
        // "Discover more content" is the drawer's first row, as LaunchTest checks.
        assertTrue(host.tap("Discover more content"));
        host.settle();
    }

    @Test
    public void discoverShowsCategoriesAndTheDefaultFolder() throws Exception {
        browse();
        assertTrue(texts().toString(), texts().contains("Sports"));
        assertTrue(texts().toString(), texts().contains("World"));
        assertTrue(texts().contains("Business"));
    }

    @Test
    public void anotherCategoryThenAFolderThenAChannel() throws Exception {
        browse();
        Gallery gallery = findGallery(host.top().getWindow().getDecorView());
        // Selecting index 1 switches to the second category, and the settle lets its folders load.
        gallery.setSelection(1);
        host.settle();
        assertTrue(texts().toString(), texts().contains("More Sports"));
        assertTrue(host.tap("More Sports"));
        host.settle();
        assertTrue(texts().toString(), texts().contains("Tennis"));
        assertTrue(host.tap("Tennis"));
        host.settle();
        assertTrue(texts().toString(), texts().contains("Qualifier reaches the final"));
    }

    /**
     * Depth-first search that returns the first Gallery found, or null when the tree has none.
     */
    private static Gallery findGallery(View view) {
        if (view instanceof Gallery)
            return (Gallery) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Gallery g = findGallery(((android.view.ViewGroup) view).getChildAt(i));
                if (g != null)
                    return g;
            }
        return null;
    }

    @Test
    public void theStarOnABrowseRowTogglesTheFavourite() throws Exception {
        browse();
        View row = AppHost.findText(host.top().getWindow().getDecorView(), "Business");
        // The star is a sibling of the title, so it is looked up from the row's parent.
        View star = ((View) row.getParent()).findViewById(R.id.favorite);
        star.performClick();
        host.settle();
        assertTrue(Channel.isFavorite("102"));
        // "102" is the id under which the cache now holds the Business channel.
        assertEquals("Business", GroupDataCache.getInstance().getChannelById("102").getTitle());
        star.performClick();
        host.settle();
        assertFalse(Channel.isFavorite("102"));
    }

    /** Long-presses the drawer row and answers the dialog with the button of that id. */
    private void longPressInDrawer(String title, int answer) throws Exception {
        ListView drawer = (ListView) host.top().findViewById(R.id.navitems_listview);
        // findText returns the title view, and two getParent steps climb to the list row itself,
        // so this depends on the row layout's nesting.
        View row = (View) AppHost.findText(drawer, title).getParent().getParent();
        int position = drawer.getPositionForView(row);
        // The listener is called directly with the position passed as both position and id.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, row, position, position);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(answer).performClick();
        host.settle();
    }

    @Test
    public void longPressRemovesAChannelFromTheDrawer() throws Exception {
        // Cancel leaves Football, id "201", a favourite. The second call below removes it, and the
        // cache then no longer holds it.
        longPressInDrawer("Football", R.id.cancel);
        assertTrue(Channel.isFavorite("201"));
        longPressInDrawer("Football", R.id.remove);
        assertFalse(Channel.isFavorite("201"));
        assertEquals(null, GroupDataCache.getInstance().getChannelById("201"));

        // With Football gone, removing World leaves no favourites, so the drawer offers "Add
        // favorites", which opens the browse categories.
        longPressInDrawer("World", R.id.remove);
        assertTrue("with no favourites the drawer offers to add some", host.tap("Add favorites"));
        host.settle();
        assertTrue(texts().toString(), texts().contains("Sports"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    public void aTabletShowsGridRows() throws Exception {
        browse();
        View world = AppHost.findText(host.top().getWindow().getDecorView(), "World");
        assertEquals(R.id.pane1, ((View) world.getParent()).getId());
    }
}
