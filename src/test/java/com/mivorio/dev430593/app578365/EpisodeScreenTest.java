package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/**
 * A tap on a row opens the episode screen, which shows that episode and plays it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() throws Exception {
        return PodcastRun.inBuild();
    }

    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final String podcast;

    public EpisodeScreenTest(String podcast) {
        this.podcast = podcast;
    }

    @Test
    public void showsAndPlaysTheTappedEpisode() {
        PodcastRun run = new PodcastRun(podcast);
        int row = run.row(AudioItem.TrackType.ASSET);
        AudioItem item = run.episode(row);
        Activity episode = run.openEpisode(row);
        assertEquals(item.title, PodcastRun.text(episode, R.id.title_text));
        assertEquals(item.description, PodcastRun.text(episode, R.id.description_text));
        assertEquals(episode.getString(R.string.x_of_y, row + 1, run.rows()), PodcastRun.text(episode, R.id.track_text));

        AudioService audio = run.services.get(AudioService.class);
        PodcastRun.tap(episode, R.id.play);
        run.services.await("playing", audio::isPlaying);
        assertEquals(row, audio.trackIndex);
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(episode), PodcastRun.text(episode, R.id.status_text));
    }

    @Test
    public void playsAnAssetBeforeTheCacheServiceConnects() {
        PodcastRun run = new PodcastRun(podcast);
        int row = run.row(AudioItem.TrackType.ASSET);
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        Activity episode = run.openEpisode(row);

        AudioService audio = run.services.get(AudioService.class);
        PodcastRun.tap(episode, R.id.play);
        run.services.await("playing", audio::isPlaying);
        assertEquals(row, audio.trackIndex);
    }
}
