/*
 * Tests of the playlist screen, run once for each podcast in the build. They check that the screen
 * lists every non-feed track file, plus extra rows for feed episodes. They check that a refresh
 * replaces the list, and that a later visit with the feed unreachable still shows as many rows. A
 * refresh that finishes after the screen stops must still deliver a new playlist to AudioService.
 * A screen stopped before its services connect must leave no bound connections.
 */
package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The playlist screen lists the podcast's episodes: the entries of its track arrays, with the
 * feed expanded into its episodes by the playlist manager, saved, refreshed and loaded back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() throws Exception {
        return PodcastRun.inBuild();
    }

    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final String podcast;

    public PlaylistScreenTest(String podcast) {
        this.podcast = podcast;
    }

    @Test
    public void listsTheTrackEntriesWithTheFeedExpanded() {
        PodcastRun run = new PodcastRun(podcast);
        // The list is copied into an ArrayList because Arrays.asList is fixed-size and entries are
        // removed below.
        List<String> files = new ArrayList<>(Arrays.asList(array("_track_files")));
        List<String> types = Arrays.asList(array("_track_types"));
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < run.rows(); i++) {
            listed.add(run.episode(i).uri);
        }
        int feeds = 0;
        // Walking backwards keeps the remaining indexes valid while FEED entries are dropped from
        // the expected files and counted.
        for (int i = types.size() - 1; i >= 0; i--) {
            if (types.get(i).equals("FEED")) {
                files.remove(i);
                feeds++;
            }
        }
        // Every non-feed file must be listed. With at least one feed, there must be more rows than
        // those files; for example, 3 non-feed files need at least 4 rows.
        assertTrue(listed + " lists " + files, listed.containsAll(files));
        assertTrue("feed episodes listed", feeds == 0 || listed.size() > files.size());
    }

    @Test
    public void refreshExpandsAgainAndTheNextVisitLoadsTheSavedList() {
        PodcastRun run = new PodcastRun(podcast);
        AudioItem first = run.episode(0);
        PodcastRun.menu(run.screen, R.id.refresh);
        // The refresh is detected by identity: the first row's AudioItem object changes once the
        // refreshed list replaces the old one.
        run.services.await("the refreshed list", () -> run.episode(0) != first);

        // with the feed's host gone, only the saved file can give the list
        System.setProperty("http.proxyPort", "1");
        PodcastRun again = new PodcastRun(podcast);
        // An equal row count shows that the second visit got its list from the saved file.
        assertEquals(run.rows(), again.rows());
    }

    @Test
    public void aRefreshThatEndsAfterTheScreenStopsReachesThePlayer() throws Exception {
        // A fresh AppServices is used without PodcastRun, and the screen is built straight from
        // its class name in this package.
        AppServices services = new AppServices();
        AudioService audio = services.get(AudioService.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + podcast).asSubclass(Activity.class)).setup();
        // The test waits until the screen has handed its playlist to the player, so that playlist
        // can be captured as the one to replace.
        services.await("the playlist in the player", () -> audio.getPlaylist() != null);
        Playlist before = audio.getPlaylist();

        // the user refreshes and leaves the screen before the feed is read
        PodcastRun.menu(screen.get(), R.id.refresh);
        // pause comes before stop, as the activity lifecycle requires. The refreshed playlist must
        // then reach the player as a new object of the same size.
        screen.pause().stop();
        services.await("the refreshed playlist in the player", () -> audio.getPlaylist() != before);
        assertEquals(before.size(), audio.getPlaylist().size());
    }

    @Test
    public void stoppingBeforeTheServicesConnectReleasesTheirBindings() throws Exception {
        new AppServices();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, app.getPackageName() + "." + podcast);
        // the screen stops while its connections are still on their way
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .create().start().stop();
        // The screen is only created, started and stopped; afterwards the application must report
        // no bound service connections.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * Looks up the string array named by the podcast plus the suffix; for example, Podcast19611
     * with "_track_files" gives Podcast19611_track_files.
     */
    private String[] array(String suffix) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getStringArray(context.getResources()
                .getIdentifier(podcast + suffix, "array", context.getPackageName()));
    }
}
