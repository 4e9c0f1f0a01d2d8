/*
 * Runs once per podcast from PodcastRun.inBuild with the stub podcast server up. It checks that
 * Share sends an ACTION_SEND intent naming the right episode: first from the episode screen for
 * the shown row, then from the playlist screen once that same row is playing.
 */
package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Share from the episode screen (the shown episode) and from the playlist screen (the playing one).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareTest {

    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() throws Exception {
        return PodcastRun.inBuild();
    }

    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final String podcast;

    public ShareTest(String podcast) {
        this.podcast = podcast;
    }

    @Test
    public void sharesTheShownAndThePlayingEpisode() {
        PodcastRun run = new PodcastRun(podcast);
        int row = run.row(AudioItem.TrackType.ASSET);
        AudioItem item = run.episode(row);
        Activity episode = run.openEpisode(row);
        PodcastRun.menu(episode, R.id.share);
        assertShares(episode, item);

        run.pick(row, R.string.audio_context_menu_play);
        AudioService audio = run.services.get(AudioService.class);
        // Share on the playlist screen names the playing episode, so the test waits until
        // AudioService reports playback before using the menu.
        run.services.await("playing", audio::isPlaying);
        PodcastRun.menu(run.screen, R.id.share);
        assertShares(run.screen, item);
    }

    private static void assertShares(Activity activity, AudioItem item) {
        // Share shows up as the next activity the screen started; its text must contain both the
        // episode title and its uri, and the text itself is the failure message.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(item.title) && text.contains(item.uri));
    }
}
