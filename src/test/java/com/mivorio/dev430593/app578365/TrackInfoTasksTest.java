/*
 * Runs the background track info tasks against the stub podcast server and Robolectric's metadata
 * shadow, and checks the Blinker timer on the paused main looper. Every task goes through finish,
 * which waits for its background part and then drains the main looper so its callback has run. The
 * listeners and trackInfo turn each callback into one entry of results, so a test reads the
 * outcomes by index.
 */
package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubs.podcastserver.PodcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final List<Object> results = new ArrayList<>();

    @Test
    public void remoteTaskReadsTheStatusPageAndReportsPagesItCannotRead() throws Exception {
        finish(remote().execute("http://podcast.example/live/Podcast19611/stream.ogg"));
        StreamInfo info = (StreamInfo) results.get(0);
        // The status page values are joined by spaces in this order: current, status, peak, max
        // and unique listeners, bitrate and song title.
        assertEquals("3 1 7 100 5 32 Podcast 19611 live", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate + " " + info.getSongTitle());

        Path folder = Files.createTempDirectory("server");
        Files.write(folder.resolve("7.html"), "<html><body>Podcast</body></html>".getBytes(StandardCharsets.UTF_8));
        PodcastServer other = new PodcastServer(0, folder);
        // Points the proxy at a second server whose folder holds only a page without status data;
        // PodcastServerRule puts the saved proxy settings back after the test.
        System.setProperty("http.proxyPort", String.valueOf(other.getPort()));
        results.clear();
        finish(remote().execute("http://podcast.example/stream"));
        // An unreadable page reports code -3 through onError and still delivers an empty
        // StreamInfo after it.
        assertEquals(Arrays.asList("http://podcast.example/stream -3", StreamInfo.empty()), results);

        other.stop();
        results.clear();
        finish(remote().execute("http://podcast.example/stream"));
        // With that server stopped, nothing answers on the proxy port, and the code becomes -1.
        assertEquals(Arrays.asList("http://podcast.example/stream -1", StreamInfo.empty()), results);
    }

    @Test
    public void metadataTasksReadTheTagsOrGiveNullForAFileTheyCannotRead() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Podcast19611/podcast_playlist_21/intro.ogg");
        // The shadow keys metadata by data source, so the source is built from the asset's
        // descriptor, offset and length.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        String remote = "http://podcast.example/Podcast19611/episode1.ogg";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Any lookup on this URL throws, as for a file the retriever cannot read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://podcast.example/bad.mp3"),
                new IllegalArgumentException());

        finish(new AssetMetadataTask(this::trackInfo).execute(asset));
        finish(new StreamMetadataTask(this::trackInfo).execute(remote));
        finish(new StreamMetadataTask(this::trackInfo).execute("http://podcast.example/bad.mp3"));
        // Fields are title|artist|album|year; absent tags come out as empty strings, not "null",
        // so the asset gives only title and year and the stream only the artist.
        assertEquals("Asset song|||2016", results.get(0));
        assertEquals("|Band||", results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void blinkerTicksEveryHalfSecondUntilStopped() {
        Blinker blinker = new Blinker(() -> results.add("tick"));
        blinker.stop();
        // The stop before any start and the second start must leave a single timer: 1000 ms of
        // looper time then gives exactly 2 ticks, one per 500 ms.
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, results.size());
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, results.size());
    }

    private RemoteTrackInfoTask remote() {
        return new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        });
    }

    private void trackInfo(TrackInfo info) {
        results.add(info == null ? null : info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits at most 20 seconds for the background work; onPostExecute is posted to the
        // main looper, which idle then runs.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
