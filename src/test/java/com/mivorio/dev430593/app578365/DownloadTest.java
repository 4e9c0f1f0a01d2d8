package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/**
 * Remote episodes through AudioCacheService: download and play, download, stream, cancel a
 * download and delete the downloaded file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadTest {

    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() throws Exception {
        return PodcastRun.inBuild();
    }

    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final String podcast;

    public DownloadTest(String podcast) {
        this.podcast = podcast;
    }

    @Test
    public void downloadsAndPlaysThenDeletes() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        PodcastRun run = new PodcastRun(podcast);
        AudioCacheService cache = run.services.get(AudioCacheService.class);
        AudioService audio = run.services.get(AudioService.class);
        int row = run.row(AudioItem.TrackType.REMOTE);
        String uri = run.episode(row).uri;
        Activity episode = run.openEpisode(row);

        PodcastRun.tap(episode, R.id.play);
        run.services.await("the downloaded episode playing", () -> cache.isCached(uri) && audio.isPlaying());
        assertEquals(row, audio.trackIndex);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        assertTrue(pick(episode, R.string.audio_context_menu_delete));
        run.services.await("the file deleted", () -> !cache.isCached(uri) && !file.exists());
        assertEquals(episode.getString(R.string.status_deleted), PodcastRun.text(episode, R.id.status_text));
    }

    @Test
    public void downloadsOneEpisodeAndCancelsAnother() {
        PodcastRun run = new PodcastRun(podcast);
        AudioCacheService cache = run.services.get(AudioCacheService.class);
        int row = run.row(AudioItem.TrackType.REMOTE);
        String uri = run.episode(row).uri;
        Activity episode = run.openEpisode(row);
        PodcastRun.menu(episode, R.id.download);
        run.services.await("the downloaded episode", () -> cache.isCached(uri));
        assertFalse(run.services.get(AudioService.class).isPlaying());

        int other = row + 1;
        while (run.episode(other).type != AudioItem.TrackType.REMOTE) {
            other++;
        }
        String otherUri = run.episode(other).uri;
        episode = run.openEpisode(other);
        PodcastRun.menu(episode, R.id.download);
        PodcastRun.menu(episode, R.id.cancel_download);
        Intent cancel = null;
        for (Intent i = shadowOf(episode.getApplication()).getNextStartedService(); i != null;
                i = shadowOf(episode.getApplication()).getNextStartedService()) {
            if (i.getAction() != null && i.getAction().endsWith("FileDownloader.action.CANCEL")) {
                cancel = i;
            }
        }
        assertNotNull("the download is cancelled", cancel);
        assertEquals(otherUri, cancel.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI"));
    }

    @Test
    public void streamsFromTheList() {
        PodcastRun run = new PodcastRun(podcast);
        AudioService audio = run.services.get(AudioService.class);
        int row = run.row(AudioItem.TrackType.REMOTE);
        assertTrue(run.pick(row, R.string.audio_context_menu_stream));
        run.services.await("streaming", () -> audio.isPlaying() && audio.isStreaming());
        assertEquals(row, audio.trackIndex);
        assertFalse(run.services.get(AudioCacheService.class).isCached(run.episode(row).uri));
    }

    /** Long-presses the episode screen's play button and picks the entry with that title. */
    private static boolean pick(Activity episode, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.play).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (episode.getString(titleRes).contentEquals(item.getTitle())) {
                return episode.onContextItemSelected(item);
            }
        }
        return false;
    }
}
