package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Remote episodes: streamed from the list without entering the audio cache.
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
    public void streamsFromTheList() {
        PodcastRun run = new PodcastRun(podcast);
        AudioService audio = run.services.get(AudioService.class);
        int row = run.row(AudioItem.TrackType.REMOTE);
        assertTrue(run.pick(row, R.string.audio_context_menu_stream));
        run.services.await("streaming", () -> audio.isPlaying() && audio.isStreaming());
        assertEquals(row, audio.trackIndex);
        assertFalse(run.services.get(AudioCacheService.class).isCached(run.episode(row).uri));
    }
}
