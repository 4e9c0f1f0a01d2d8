package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;

/**
 * The menus' settings and about, and Up from the episode screen to its playlist screen and from
 * there to the home screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenuTest {

    /**
     * Runs every test once per podcast whose screen class is in the build, with the run named
     * after the podcast.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() throws Exception {
        return PodcastRun.inBuild();
    }

    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final String podcast;

    public MenuTest(String podcast) {
        this.podcast = podcast;
    }

    @Test
    public void opensSettingsAndAboutAndGoesUp() {
        PodcastRun run = new PodcastRun(podcast);
        // The episode screen and its playlist screen both offer the preferences and Up items.
        Activity episode = run.openEpisode(0);
        PodcastRun.menu(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(episode).getComponent().getClassName());
        // started() consumes the next started intent, so each check sees only what the menu click
        // just before it launched.
        PodcastRun.menu(run.screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(run.screen).getComponent().getClassName());
        PodcastRun.menu(run.screen, R.id.about);
        assertNotNull(ShadowDialog.getLatestDialog());

        // Up from the episode must start the very class of the playlist screen this run opened.
        PodcastRun.menu(episode, android.R.id.home);
        assertEquals(run.screen.getClass().getName(), started(episode).getComponent().getClassName());
        PodcastRun.menu(run.screen, android.R.id.home);
        assertEquals(HomeActivity.class.getName(), started(run.screen).getComponent().getClassName());
    }

    /**
     * Fails with a message, rather than a NullPointerException later, when the menu click started
     * nothing.
     */
    private static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }
}
