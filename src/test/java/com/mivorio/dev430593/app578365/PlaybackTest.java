/*
 * Playback tests, run once for each podcast whose playlist screen class is in the build. Each test
 * opens the podcast through PodcastRun, then drives AudioService through row menus, taps on
 * control views and options-menu items. Playback changes happen asynchronously, so the tests poll
 * the service with services.await instead of asserting at once. The server rule starts anew for
 * every test.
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
 * Playback from the playlist screen through AudioService: play, pause, stop, next, previous and
 * rewind, the repeat modes (from the menu and the repeat indicator), and going to the current
 * track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The "{0}" name labels each run with its podcast class name; inBuild gives one single-element
     * array per podcast.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() throws Exception {
        return PodcastRun.inBuild();
    }

    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final String podcast;

    public PlaybackTest(String podcast) {
        this.podcast = podcast;
    }

    @Test
    public void playsPausesMovesRewindsAndStops() {
        PodcastRun run = new PodcastRun(podcast);
        AudioService audio = run.services.get(AudioService.class);
        // The first ASSET row is chosen, so playback starts from a bundled file.
        int row = run.row(AudioItem.TrackType.ASSET);
        assertTrue(run.pick(row, R.string.audio_context_menu_play));
        run.services.await("playing", audio::isPlaying);
        // Once playing, the service's trackIndex must equal the chosen row.
        assertEquals(row, audio.trackIndex);

        PodcastRun.tap(run.screen, R.id.pause);
        run.services.await("paused", audio::isPaused);
        PodcastRun.tap(run.screen, R.id.play);
        run.services.await("playing again", audio::isPlaying);

        PodcastRun.tap(run.screen, R.id.next);
        // Next and previous are checked by index: the index goes to row + 1, then back to row.
        run.services.await("the next track", () -> audio.trackIndex == row + 1);
        PodcastRun.tap(run.screen, R.id.prev);
        run.services.await("the previous track", () -> audio.trackIndex == row);

        // Seeking to 500 first makes the rewind visible. pick settles the services before it
        // returns, so the position of 0 is asserted directly.
        audio.seekTo(500);
        assertTrue(run.pick(row, R.string.audio_context_menu_rewind));
        assertEquals(0, audio.getPosition());

        PodcastRun.tap(run.screen, R.id.stop);
        run.services.await("stopped", audio::isStopped);
    }

    @Test
    public void setsTheRepeatModes() {
        PodcastRun run = new PodcastRun(podcast);
        // The repeat mode is read from the playlist object that the service holds.
        Playlist playlist = run.services.get(AudioService.class).getPlaylist();
        PodcastRun.menu(run.screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        PodcastRun.menu(run.screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        PodcastRun.menu(run.screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    @Test
    public void theRepeatIndicatorCyclesTheModes() {
        PodcastRun run = new PodcastRun(podcast);
        AudioService audio = run.services.get(AudioService.class);
        // Each tap advances the mode. Starting from OFF, the expected order is ONE_TRACK, then
        // ALL_TRACKS, and the third tap returns to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            PodcastRun.tap(run.screen, R.id.indicator_repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
    }

    @Test
    public void goesToTheCurrentTrack() {
        PodcastRun run = new PodcastRun(podcast);
        AudioService audio = run.services.get(AudioService.class);
        int row = run.row(AudioItem.TrackType.ASSET);
        run.pick(row, R.string.audio_context_menu_play);
        run.services.await("playing", audio::isPlaying);
        // The menu item starts an episode screen. run.start builds that screen from the intent,
        // and its title must equal the playing row's episode title.
        PodcastRun.menu(run.screen, R.id.goto_current_track);
        Intent started = shadowOf(run.screen).getNextStartedActivity();
        Activity episode = run.start(started);
        assertEquals(run.episode(row).title, PodcastRun.text(episode, R.id.title_text));
    }
}
