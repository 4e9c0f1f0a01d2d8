package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private static final String LIVE = "http://podcast.example/live/Podcast19611/stream";

    private final List<Object> results = new ArrayList<>();

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void remoteTaskReadsTheStatusPageAndReportsPagesItCannotRead() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/live/Podcast19611/7.html");
            byte[] body = (status ? "<html><body>12,1,40,100,30,128,Band - Song, live</body></html>"
                    : "<html><body>Podcast</body></html>").getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        finish(remote().execute(LIVE));
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals("12 1 40 100 30 128 Band - Song, live", info.currentListeners + " " + info.status
                + " " + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate + " " + info.getSongTitle());

        results.clear();
        finish(remote().execute("http://podcast.example/feed/stream"));
        assertEquals("http://podcast.example/feed/stream -3", results.get(0));
        assertSame(StreamInfo.empty(), results.get(1));

        server.stop(0);
        results.clear();
        finish(remote().execute(LIVE));
        assertEquals(LIVE + " -1", results.get(0));
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void metadataTasksReadTheTagsOrGiveNullForAFileTheyCannotRead() throws Exception {
        File file = File.createTempFile("episode", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 1);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 1);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        String remote = "http://podcast.example/episodes/1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://podcast.example/bad.mp3"),
                new IllegalArgumentException());

        finish(new AssetMetadataTask(this::trackInfo).execute(asset));
        finish(new StreamMetadataTask(this::trackInfo).execute(remote));
        finish(new StreamMetadataTask(this::trackInfo).execute("http://podcast.example/bad.mp3"));
        assertEquals("Asset song|||2016", results.get(0));
        assertEquals("|Band||", results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void blinkerTicksEveryHalfSecondUntilStopped() {
        Blinker blinker = new Blinker(() -> results.add("tick"));
        blinker.stop();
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
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
