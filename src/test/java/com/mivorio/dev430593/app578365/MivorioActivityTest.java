/*
 * Robolectric tests of shared screen behaviour. The home toolbar's preferences item opens the
 * preferences screen, whose play-mode list stores the choice and shows it as its summary. The
 * about item shows a dialog with the version text. The up button leads from an episode screen to
 * its playlist screen and from there to home. Screen and its two subclasses exist so that these
 * class names can be started and looked up.
 */
package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /**
     * setup() runs the whole create, start, resume and visible sequence, so the views a test looks
     * up are already in place.
     */
    private static HomeActivity startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static Toolbar toolbar(HomeActivity home) {
        return (Toolbar) home.findViewById(R.id.toolbar);
    }

    @Test
    public void settingsFromTheHomeMenuStoreTheChosenPlayMode() {
        HomeActivity home = startHome();
        // performIdentifierAction returns true only when an item with this id was found and
        // handled.
        assertTrue(toolbar(home).getMenu().performIdentifierAction(R.id.preferences, 0));
        // getNextStartedActivity takes the oldest intent not yet consumed, which here is the one
        // the preferences item sent.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

        // The screen is built from the home screen's intent, so it starts the way the app starts
        // it.
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, started)
                .setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // "DEFAULT_PLAY_MODE" is the preference key. Before any choice, getDefaultPlayMode reports
        // STREAM and the summary shows the same name.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(settings));
        assertEquals("STREAM", playMode.getSummary().toString());

        // The enum name is stored as the list value, so getDefaultPlayMode maps "DOWNLOAD" back to
        // PlayerType.DOWNLOAD, and the summary follows the new value.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
        assertEquals("DOWNLOAD", playMode.getSummary().toString());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        HomeActivity home = startHome();
        assertTrue(toolbar(home).getMenu().performIdentifierAction(R.id.about, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Stands for the screens, which are not in the build here: only their class names count. */
    public abstract static class Screen extends MivorioActivity {
        /**
         * A bare View gives the screen content without needing a layout resource.
         */
        @Override protected void setContentView() { setContentView(new View(this)); }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Podcast"; }
        /**
         * Both subclasses report "Podcast7". The up test expects the episode screen to go to
         * Podcast7, but Podcast7 itself to go to HomeActivity.
         */
        @Override public String[] getParentClassNamesArray() { return new String[] { "Podcast7" }; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() { return true; }
    }

    public static class Podcast7 extends Screen {
    }

    public static class Podcast7_Episode extends Screen {
    }

    @Test
    public void upLeadsFromAnEpisodeToItsPlaylistAndFromAPlaylistHome() {
        MivorioActivity episode = Robolectric.buildActivity(Podcast7_Episode.class).setup().get();
        // A RoboMenuItem with android.R.id.home stands in for the toolbar's up button.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Podcast7.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        // The episode screen finishes after starting its parent, so it does not stay behind the
        // playlist screen.
        assertTrue(episode.isFinishing());

        MivorioActivity playlist = Robolectric.buildActivity(Podcast7.class).setup().get();
        assertTrue(playlist.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(playlist).getNextStartedActivity().getComponent().getClassName());

        // With "material", the checker counts the episode screen as reachable and a freshly built
        // home screen as not reachable.
        assertTrue(new MivorioActivity.NavigationChecker().isReachable(episode, "material"));
        assertFalse(new MivorioActivity.NavigationChecker().isReachable(startHome(), "material"));
    }
}
