/*
 * Unit tests of Playlist, its builder and its loader, with the server rule serving feeds. Each
 * podcast's playlist is built from its four parallel track arrays and its fetched feed. Other
 * tests check that a failed fetch or a cancel builds null, that a saved file loads back with its
 * write time, which errors missing and broken files give, and how next and previous follow the
 * repeat and shuffle modes. expand, array and arrayId find the arrays by the podcast name plus
 * "_track_" plus a kind.
 */
package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Expands a podcast's playlist as its playlist manager does: the four arrays, the feed fetched. */
    private Playlist.PlaylistBuilder expand(String podcast) throws IOException {
        // The folder is the podcast's asset directory joined with the first segment of the first
        // entry that list returns.
        String folder = podcast + "/" + context.getAssets().list(podcast)[0].split("/")[0];
        return new Playlist.PlaylistBuilder(folder, folder).addTracks(array(podcast, "files"),
                array(podcast, "titles"), array(podcast, "descriptions"), array(podcast, "types"));
    }

    private String[] array(String podcast, String kind) {
        return context.getResources().getStringArray(arrayId(podcast, kind));
    }

    private int arrayId(String podcast, String kind) {
        return context.getResources().getIdentifier(podcast + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void everyPodcastFeedExpandsIntoItsEpisodes() throws IOException {
        for (String podcast : context.getResources().getStringArray(R.array.activity_000_classes)) {
            // isExpandable takes the resource ids of the podcast's types array and files array.
            assertTrue(podcast, Playlist.isExpandable(context, arrayId(podcast, "types"), arrayId(podcast, "files")));
            Playlist p = expand(podcast).build();
            // For example, "Podcast19611" becomes "Podcast 19611", the name expected as title and
            // album.
            String name = "Podcast " + podcast.substring("Podcast".length());
            // Each podcast expands to five items: item 0 is an asset that must open from the
            // folder, item 2 is a stream, and items 3 and 4 come from the feed.
            assertEquals(podcast, 5, p.size());
            context.getAssets().open(p.folder + "/" + p.getItem(0).uri).close();
            assertEquals(AudioItem.TrackType.STREAM, p.getItem(2).type);
            assertEquals(name, p.title);
            assertEquals(name + " team", p.author);
            AudioItem latest = p.getItem(3);
            assertEquals("http://podcast.example/" + podcast + "/episode3.ogg", latest.uri);
            assertEquals(AudioItem.TrackType.REMOTE, latest.type);
            assertEquals("Episode 3", latest.title);
            assertEquals("The third episode of " + name + ".", latest.description);
            assertEquals(name + " team", latest.artist);
            assertEquals(name, latest.album);
            // The date is kept as text, and DateParser must turn it into the expected instant,
            // compared in milliseconds.
            assertEquals(1714986000000L, DateParser.parse(latest.date).getTime());
            assertEquals("2024", latest.year);
            assertEquals(2, latest.duration);
            AudioItem older = p.getItem(4);
            assertEquals("2023", older.year);
            assertEquals(1, older.duration);
        }
    }

    @Test
    public void failedFetchOrCancelBuildsNoPlaylist() {
        // One empty string per entry keeps the titles and descriptions parallel with the single
        // FEED file.
        String[] none = {""};
        Playlist.PlaylistBuilder failed = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[] {"http://podcast.example/Podcast19611/missing.xml"}, none, none, new String[] {"FEED"});
        // A feed that cannot be fetched makes build return null, and the builder is not marked as
        // cancelled.
        assertNull(failed.build());
        assertFalse(failed.isCancelled());

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
        // The builder is cancelled before addTracks, so it stays cancelled and builds null even
        // with valid arrays.
        cancelled.cancel();
        cancelled.addTracks(array("Podcast19611", "files"), array("Podcast19611", "titles"),
                array("Podcast19611", "descriptions"), array("Podcast19611", "types"));
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.build());
    }

    @Test
    public void savedPlaylistLoadsBackWithTheTimeItWasWritten() throws Exception {
        Playlist.PlaylistBuilder builder = expand("Podcast19611");
        // The detail class name is set before build, so the saved file has a class name to
        // compare.
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19611_Episode";
        Playlist saved = builder.build();
        // The before and after readings bracket the save, so the stored timestamp must fall
        // between them.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "Podcast19611_playlist.json");
        long after = System.currentTimeMillis();
        Thread.sleep(20);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Podcast19611_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        // the write time, not the load time: 20 ms later the file is already stale past a 10 ms max age
        assertTrue(before <= loader.timestamp && loader.timestamp <= after);
        Playlist read = loader.readPlaylist(context);
        // The loaded playlist must match the saved one in identity, folder, class name and author,
        // and must yield the fragment "Podcast19611".
        assertTrue(read.isSamePlaylist(saved));
        assertEquals(saved.folder, read.folder);
        assertEquals(saved.className, read.className);
        assertEquals("Podcast19611", read.classNameFragment);
        assertEquals(saved.author, read.author);
        assertEquals(saved.size(), read.size());
        for (int i = 0; i < saved.size(); i++) {
            AudioItem a = saved.getItem(i), b = read.getItem(i);
            // Each item's fields are joined into one string per side, so a single assertion covers
            // them all for each index.
            assertEquals(a.uri + a.title + a.description + a.artist + a.album + a.date + a.year + a.duration + a.type,
                    b.uri + b.title + b.description + b.artist + b.album + b.date + b.year + b.duration + b.type);
        }
    }

    @Test
    public void missingFileIsNotFoundAndBrokenFileFails() throws IOException {
        // A missing file surfaces from load as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(context, "none.json"));
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // This truncated JSON must fail with a plain IOException rather than
            // FileNotFoundException, and it must leave hasFailed set.
            out.write("{\"tracks\":".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        IOException e = assertThrows(IOException.class, () -> loader.load(context, "broken.json"));
        assertFalse(e instanceof FileNotFoundException);
        assertTrue(loader.hasFailed());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        String[] three = {"a", "b", "c"};
        Playlist p = new Playlist.PlaylistBuilder("id", "name").addTracks(three, three, three,
                new String[] {"ASSET", "ASSET", "ASSET"}).build();
        p.setCurrentIndex(1);
        // From 1, a manual next goes to 2. When the track ends at the last index with repeat off,
        // the index becomes -1. previous at 0 stays at 0.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // In ONE_TRACK mode, a track end keeps index 0, while a manual next still moves on to 1.
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // In ALL_TRACKS mode, the index wraps: a track end at 2 goes to 0, and previous from 0
        // goes back to 2.
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> picked = new HashSet<>(), first = new HashSet<>();
        // Over 100 shuffled rounds, next never repeats the current index. All three indexes must
        // appear both as a next pick and as the first pick after -1.
        for (int i = 0; i < 100; i++) {
            int before = p.getCurrentIndex();
            p.next(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(before, p.getCurrentIndex());
            picked.add(p.getCurrentIndex());
            p.setCurrentIndex(-1);
            p.next(Playlist.AdvanceReason.MANUAL);
            first.add(p.getCurrentIndex());
        }
        assertEquals(3, picked.size());
        assertEquals(3, first.size());
    }
}
