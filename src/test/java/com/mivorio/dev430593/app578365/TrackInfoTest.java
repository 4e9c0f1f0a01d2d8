/*
 * Runs once per podcast with the stub server up, opens a row's track info dialog through its
 * context menu group, and reads the dialog's text views. awaitInfo polls through the services'
 * await until the newest dialog is showing that row's title, so the checks run only after the
 * dialog for that row is up.
 */
package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;

/**
 * The track info dialog of a row: a bundled episode's tags and description, a live stream's
 * status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() throws Exception {
        return PodcastRun.inBuild();
    }

    @Rule
    public final PodcastServerRule server = new PodcastServerRule();

    private final String podcast;

    public TrackInfoTest(String podcast) {
        this.podcast = podcast;
    }

    @Test
    public void showsAnEpisodesTags() {
        PodcastRun run = new PodcastRun(podcast);
        int asset = run.row(AudioItem.TrackType.ASSET);
        run.pickGroup(PodcastRun.TRACK_INFO, asset);
        Dialog info = awaitInfo(run, run.episode(asset).title);
        assertEquals(run.episode(asset).title, text(info, R.id.title_text));
        assertEquals(run.episode(asset).description, text(info, R.id.description_text));
    }

    @Test
    public void showsALiveStreamsStatus() {
        PodcastRun run = new PodcastRun(podcast);
        int stream = run.row(AudioItem.TrackType.STREAM);
        run.pickGroup(PodcastRun.TRACK_INFO, stream);
        Dialog info = awaitInfo(run, run.episode(stream).title);
        // shoutcast_text holds the whole status block, so the checks look for the formatted lines
        // inside it rather than comparing it whole.
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains(run.screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(run.screen.getString(R.string.metadata_peak_listeners, 7)));
    }

    /** Waits for the info dialog of the episode with that title. */
    private static Dialog awaitInfo(PodcastRun run, String title) {
        // Checks that the view exists before reading it, because text would fail on a dialog
        // without a title view; startsWith allows more text after the title.
        run.services.await("the info dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the dialog has no view with that id, because the cast result is then null.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
