package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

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
        List<String> files = new ArrayList<>(Arrays.asList(array("_track_files")));
        List<String> types = Arrays.asList(array("_track_types"));
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < run.rows(); i++) {
            listed.add(run.episode(i).uri);
        }
        int feeds = 0;
        for (int i = types.size() - 1; i >= 0; i--) {
            if (types.get(i).equals("FEED")) {
                files.remove(i);
                feeds++;
            }
        }
        assertTrue(listed + " lists " + files, listed.containsAll(files));
        assertTrue("feed episodes listed", feeds == 0 || listed.size() > files.size());
    }

    @Test
    public void refreshExpandsAgainAndTheNextVisitLoadsTheSavedList() {
        PodcastRun run = new PodcastRun(podcast);
        AudioItem first = run.episode(0);
        PodcastRun.menu(run.screen, R.id.refresh);
        run.services.await("the refreshed list", () -> run.episode(0) != first);

        // with the feed's host gone, only the saved file can give the list
        System.setProperty("http.proxyPort", "1");
        PodcastRun again = new PodcastRun(podcast);
        assertEquals(run.rows(), again.rows());
    }

    private String[] array(String suffix) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getStringArray(context.getResources()
                .getIdentifier(podcast + suffix, "array", context.getPackageName()));
    }
}
