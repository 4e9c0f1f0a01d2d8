package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PACKAGE = "com.mivorio.dev430593.app578365.";
    private static final String FOLDER = "Podcast19613/podcast_playlist_14";
    private static final String EPISODE = "http://podcast.example/Podcast19613/episode1.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaPlayer player;
    private AudioService service;

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** The bundled intro, then a remote episode, as the track arrays give them. */
    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, FOLDER);
        builder.detailActivityClassName = PACKAGE + "Podcast19613_Episode";
        return builder.addTracks(new String[]{"intro.ogg", EPISODE}, new String[]{"Intro", "Episode 1"},
                new String[]{"", ""}, new String[]{"ASSET", "REMOTE"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(PACKAGE + "audio.action." + action, null, app, AudioService.class);
        intent.putExtra(PACKAGE + "extra.TRACK_INDEX", trackIndex).putExtra(PACKAGE + "extra.PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".STATE_CHANGED")) {
                states.add(intent.getStringExtra(PACKAGE + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PACKAGE + "broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void playsABundledEpisodeThenStreamsTheNextOneAndReportsEachState() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        service.setActive(true);
        send("PLAY", 0);

        assertEquals(List.of("Preparing", "Playing"), states());
        Intent playing = last("STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(PACKAGE + "extra.PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(0).isSameAs(playing.getParcelableExtra(PACKAGE + "extra.CURRENT_ITEM")));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1));
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertTrue(service.isPlayingLocalFile());
        assertEquals("Intro", service.getNowPlayingText());
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent screen = shadowOf(tap).getSavedIntent();
        assertEquals(PACKAGE + "Podcast19613", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1));
        assertEquals(1, service.trackIndex);
        assertEquals(DataSource.toDataSource(EPISODE), shadowOf(player).getDataSource());
        assertTrue(service.isStreaming());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send("PAUSE", -1);
        assertEquals("Paused", states().get(states().size() - 1));
        Intent position = last("POSITION_CHANGED");
        assertEquals(EPISODE, position.getStringExtra(PACKAGE + "extra.FILE"));
        assertEquals(service.getPosition(), position.getIntExtra(PACKAGE + "extra.SEEK_POSITION", -1));
        assertTrue(service.getPosition() > 0);
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    @Test
    public void playsADownloadedEpisodeFromTheAudioCacheOnlyWhenAllowed() throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.setFileName(EPISODE, "episode1.ogg");
        cache.setCached(EPISODE, true);
        File file = new File(cache.getFilePath(EPISODE));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist());
            send("PLAY", 1);
            assertEquals(DataSource.toDataSource(EPISODE), shadowOf(player).getDataSource());
            service.setActive(true);
            send("STOP", -1);
            send("PLAY", 1);
            assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player).getDataSource());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void aPlayIntentOfAnotherPlaylistLoadsItAndPlaysOnceTheManagerHasLoadedIt() {
        Playlist playlist = playlist();
        Intent load = new Intent("load", null, app, AudioCacheLoader.class);
        Intent play = new Intent(PACKAGE + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PACKAGE + "extra.TRACK_INDEX", 1)
                .putExtra(PACKAGE + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(states().isEmpty());

        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void anEpisodeThatCannotBeOpenedIsReportedAsAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, FOLDER);
        service.setPlaylist(builder.addTracks(new String[]{"missing.ogg"}, new String[]{"Missing"},
                new String[]{""}, new String[]{"ASSET"}).build());
        send("PLAY", 0);
        Intent error = last("ERROR");
        assertNotNull(error);
        assertEquals(app.getString(R.string.media_track_not_available), error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
