package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One podcast run as a user runs it: opened from the home screen, its playlist screen and episode
 * screen driven through their views and menus, on the app's services (AppServices).
 */
final class PodcastRun {

    /** The track-info group of a playlist screen's row menu, the same in every podcast. */
    static final int TRACK_INFO = 6;
    /** The download-and-play group of a row's menu, handled by every playlist screen. */
    static final int DOWNLOAD_AND_PLAY = 11;

    /**
     * Each run has its own services instance, which every await and settle uses.
     */
    final AppServices services = new AppServices();
    final Activity screen;

    /**
     * The entries of R.array.activity_000_classes whose playlist screen is in the build.
     */
    static List<Object[]> inBuild() throws Exception {
        // A relative path: the tests must run with the module directory as the working directory.
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
        List<Object[]> podcasts = new ArrayList<>();
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            NodeList items = array.getElementsByTagName("item");
            // The loop condition skips the items of every array except activity_000_classes.
            for (int j = 0; j < items.getLength() && array.getAttribute("name").equals("activity_000_classes"); j++) {
                String name = items.item(j).getTextContent().trim();
                try {
                    // Podcasts whose screen class is not in the build are skipped silently.
                    Class.forName(PodcastRun.class.getPackage().getName() + "." + name);
                    podcasts.add(new Object[] {name});
                } catch (ClassNotFoundException e) {
                    // not joined yet
                }
            }
        }
        // Each row holds one name, the single argument the test constructors take.
        return podcasts;
    }

    /**
     * Opens the podcast from the home screen and waits until its playlist screen lists episodes.
     */
    PodcastRun(String podcast) {
        // the bundled intro's tags, which Robolectric's retriever can't read from the file itself
        DataSource.setFileDescriptorTransform((fd, offset) -> "intro.ogg");
        // The transform above maps every descriptor to "intro.ogg", so this metadata applies to
        // any file the app opens by descriptor.
        DataSource intro = DataSource.toDataSource("intro.ogg");
        // Inserts a space after each "Podcast", giving the same artist and album names the feed
        // checks use.
        String name = podcast.replace("Podcast", "Podcast ");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, name);
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ALBUM, name);
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // The home list's positions follow the order of activity_000_classes.
        int index = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(podcast);
        list.performItemClick(null, index, index);
        screen = start(shadowOf(home).getNextStartedActivity());
        // The list fills asynchronously, so the constructor waits for the first row.
        services.await("the episode list", () -> rows() > 0);
    }

    <A extends Activity> A start(Intent intent) {
        assertNotNull("no screen started", intent);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            A activity = (A) Robolectric.buildActivity(type, intent).setup().get();
            // Lets the service work started by setup finish before the caller looks.
            services.settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    int rows() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // No adapter yet counts as zero rows, so awaiting rows() > 0 keeps polling instead of
        // throwing.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The row's episode, as the adapter gives it. */
    AudioItem episode(int row) {
        // The recycler's adapter must be a PlaylistAdapter.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    /** The first row whose episode is of the type. */
    int row(AudioItem.TrackType type) {
        for (int i = 0; i < rows(); i++) {
            if (episode(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " episode");
    }

    /** Taps a row: the episode screen opens for it. */
    Activity openEpisode(int row) {
        rowView(row).performClick();
        services.settle();
        return start(shadowOf(screen).getNextStartedActivity());
    }

    /** Long-presses a row and picks the menu entry with that title; false when not offered. */
    boolean pick(int row, int titleRes) {
        // The real menu is built from the row view, so only entries the row actually offers can be
        // found.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rowView(row).createContextMenu(menu);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matched by the resource title text, because this method receives a title, not an
            // item id.
            if (title.contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                services.settle();
                return true;
            }
        }
        return false;
    }

    /** Picks an entry of a row's menu group that the screen handles but no menu lists. */
    void pickGroup(int group, int row) {
        // The item id carries the row, as in the row menus. The empty title is never matched.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, row, 0, ""));
        services.settle();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measured and laid out on every call, because the RecyclerView has no children to look up
        // until a layout places them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View rowView(int row) {
        RecyclerView list = list();
        // After scrolling, list() runs another layout so the target row has a holder. Without it
        // the lookup could return null.
        list.scrollToPosition(row);
        return list().findViewHolderForAdapterPosition(row).itemView;
    }
}
