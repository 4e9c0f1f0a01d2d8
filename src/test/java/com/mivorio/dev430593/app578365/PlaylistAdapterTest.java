/*
 * Checks PlaylistAdapter against each podcast's row layout. For every entry of
 * activity_000_classes, it binds a three-track playlist into a RecyclerView, with index 1 current
 * and a stub cache that reports only two.mp3 as downloaded. It then checks the bold title of the
 * current row, the subtitle text, the download icon, item lookup, click forwarding, and the order
 * of entries in the long-press menu. The Host activity receives the chosen menu item the way a
 * playlist screen would.
 */
package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** Stands for a playlist screen: the menu's choice reaches it as on a screen. */
    public static class Host extends Activity {
        /**
         * The last context-menu item delivered to the host, read after a menu click.
         */
        MenuItem chosen;

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            chosen = item;
            return true;
        }
    }

    @Test
    public void eachPodcastsRowsShowThePlaylistAndForwardClicksAndLongPresses() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The four arrays are parallel: files, titles, descriptions and types. One ASSET track is
        // followed by two REMOTE tracks.
        Playlist playlist = new Playlist.PlaylistBuilder("Podcast19611", "Podcast19611").addTracks(
                new String[] {"one.mp3", "http://podcast.example/two.mp3", "http://podcast.example/three.mp3"},
                new String[] {"One", "Two", "Three"}, new String[] {"First", "Second", "Third"},
                new String[] {"ASSET", "REMOTE", "REMOTE"}).build();
        // Index 1 is current, so row 1's title is expected in bold and row 2's is not.
        playlist.setCurrentIndex(1);
        // Progress is -1 for every uri, and only uris ending in "two.mp3" report DOWNLOADED, so
        // only row 1 gets an icon drawable.
        LoadTask cache = new LoadTask() {
            @Override
            public int getProgress(String uri) {
                return -1;
            }

            @Override
            public CacheItem.CacheState getStatus(String uri) {
                return uri.endsWith("two.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
            }
        };
        for (String podcast : host.getResources().getStringArray(R.array.activity_000_classes)) {
            List<Integer> events = new ArrayList<>();
            // The layout name is "podcast_list_row_" plus the lowercased podcast name; for
            // example, Podcast19611 gives podcast_list_row_podcast19611.
            int row = host.getResources().getIdentifier("podcast_list_row_" + podcast.toLowerCase(), "layout",
                    host.getPackageName());
            // The click listener records positions into events. The menu creator adds a share item
            // in group 4 whose item id is the row position.
            PlaylistAdapter adapter = new PlaylistAdapter(host, events::add,
                    (menu, position) -> menu.add(4, position, 0, R.string.audio_context_menu_share), null, null, row);
            RecyclerView list = new RecyclerView(host);
            list.setLayoutManager(new LinearLayoutManager(host));
            list.setAdapter(adapter);
            host.setContentView(list);
            adapter.setPlaylist(playlist);
            adapter.setCacheService(cache);
            // Idling the main looper lets the RecyclerView bind and lay out its rows before they
            // are counted.
            shadowOf(Looper.getMainLooper()).idle();

            // The podcast name is the failure message, so a failure shows which layout broke.
            assertEquals(podcast, 3, list.getChildCount());
            TextView title = list.getChildAt(1).findViewById(R.id.title);
            assertEquals("Two", title.getText().toString());
            assertSame(Typeface.DEFAULT_BOLD, title.getTypeface());
            assertNotSame(Typeface.DEFAULT_BOLD, ((TextView) list.getChildAt(2).findViewById(R.id.title)).getTypeface());
            assertEquals("Third", ((TextView) list.getChildAt(2).findViewById(R.id.subtitle)).getText().toString());
            assertNotNull(list.getChildAt(1).<android.widget.ImageView>findViewById(R.id.icon).getDrawable());
            assertNull(list.getChildAt(2).<android.widget.ImageView>findViewById(R.id.icon).getDrawable());
            assertEquals(playlist.getItem(2), adapter.getItem(2));

            list.getChildAt(2).performClick();
            // Clicking row 2 must forward exactly one event, position 2.
            assertEquals(List.of(2), events);
            list.getChildAt(1).performLongClick();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            // the screen's own items come first, then the track info the adapter adds for every row
            shadowOf(menu).clickOnItem(1);
            // Entry 1 follows the share item. It belongs to track-info group 6 and carries the
            // long-pressed row, 1, as its item id.
            assertEquals(6, host.chosen.getGroupId());
            assertEquals(1, host.chosen.getItemId());
            // Dismissing the menu lets the next podcast's long press produce a new latest dialog.
            menu.dismiss();
        }
    }
}
