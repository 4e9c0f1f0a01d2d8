/*
 * Robolectric tests, run once for each podcast name returned by PodcastRun.inBuild, that drive the
 * list, the episode screen and the menus. Each test then polls AudioService and AudioCacheService
 * until the expected state holds. Besides the cases in the class comment, the tests check that a
 * download leaves the cache's stored progress unchanged while an asset plays, and that the
 * download play mode keeps the playing asset as the current playlist entry.
 */
package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Remote episodes: streamed from the list without entering the audio cache; downloaded and
 * deleted from the episode screen; downloaded and then played from the list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The name pattern labels each run with its podcast string.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() throws Exception {
        return PodcastRun.inBuild();
    }

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own server
     * rule.
     */
    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final String podcast;

    public DownloadTest(String podcast) {
        this.podcast = podcast;
    }

    @Test
    public void streamsFromTheList() {
        PodcastRun run = new PodcastRun(podcast);
        AudioService audio = run.services.get(AudioService.class);
        int row = run.row(AudioItem.TrackType.REMOTE);
        assertTrue(run.pick(row, R.string.audio_context_menu_stream));
        run.services.await("streaming", () -> audio.isPlaying() && audio.isStreaming());
        // The playing track index must equal the list row that was picked.
        assertEquals(row, audio.trackIndex);
        assertFalse(run.services.get(AudioCacheService.class).isCached(run.episode(row).uri));
    }

    @Test
    public void downloadsAndDeletesFromTheEpisodeScreen() {
        PodcastRun run = new PodcastRun(podcast);
        int row = run.row(AudioItem.TrackType.REMOTE);
        String uri = run.episode(row).uri;
        AudioCacheService cache = run.services.get(AudioCacheService.class);
        Activity episode = run.openEpisode(row);
        PodcastRun.menu(episode, R.id.download);
        run.services.await("the download", () -> cache.isCached(uri));
        // The File is built while the episode is still cached, so the check after the delete can
        // confirm that the file itself is gone.
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        PodcastRun.menu(episode, R.id.delete);
        run.services.await("the delete", () -> !cache.isCached(uri) && !file.exists());
    }

    @Test
    public void downloadsThenPlaysTheDownload() {
        PodcastRun run = new PodcastRun(podcast);
        int row = run.row(AudioItem.TrackType.REMOTE);
        String uri = run.episode(row).uri;
        AudioService audio = run.services.get(AudioService.class);
        run.pickGroup(PodcastRun.DOWNLOAD_AND_PLAY, row);
        // This waits until playback of this row and the cached copy both hold at the same moment.
        run.services.await("the download, then its playing", () -> audio.isPlaying() && audio.trackIndex == row
                && run.services.get(AudioCacheService.class).isCached(uri));
    }

    @Test
    public void downloadKeepsTheProgressWhileAnotherEpisodePlays() {
        PodcastRun run = new PodcastRun(podcast);
        AudioService audio = run.services.get(AudioService.class);
        AudioCacheService cache = run.services.get(AudioCacheService.class);
        int asset = run.row(AudioItem.TrackType.ASSET);
        assertTrue(run.pick(asset, R.string.audio_context_menu_play));
        run.services.await("playing", audio::isPlaying);

        int row = run.row(AudioItem.TrackType.REMOTE);
        String uri = run.episode(row).uri;
        // Progress is read before the download starts. The assertion below requires the download
        // to leave it unchanged.
        int progress = cache.getProgress(uri);
        Activity episode = run.openEpisode(row);
        PodcastRun.menu(episode, R.id.download);
        run.services.await("the download", () -> cache.isCached(uri));
        assertEquals(progress, cache.getProgress(uri));
    }

    @Test
    public void playInTheDownloadModeLeavesThePlayingEpisodeCurrent() {
        PodcastRun run = new PodcastRun(podcast);
        AudioService audio = run.services.get(AudioService.class);
        int asset = run.row(AudioItem.TrackType.ASSET);
        assertTrue(run.pick(asset, R.string.audio_context_menu_play));
        run.services.await("playing", audio::isPlaying);

        // commit writes the preference synchronously, so the tap on play below already sees the
        // download mode.
        PreferenceManager.getDefaultSharedPreferences(run.screen).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        PodcastRun.tap(run.openEpisode(run.row(AudioItem.TrackType.REMOTE)), R.id.play);
        // settle is used instead of await because the expected outcome is that the current index
        // stays on the asset.
        run.services.settle();
        assertEquals(asset, audio.getPlaylist().getCurrentIndex());
    }
}
