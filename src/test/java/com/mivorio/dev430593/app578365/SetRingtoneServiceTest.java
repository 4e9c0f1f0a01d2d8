/*
 * Drives the ringtone service through a Robolectric service instance and checks its local
 * broadcasts. A bundled episode, copied from the podcast's asset folder, becomes the default
 * notification sound. A remote episode with no local copy makes the service answer with an error.
 * Each setAsSound call runs one intent to the end and then drains the main looper, so answers
 * holds the outcomes in order.
 */
package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and action name used here is this prefix plus a suffix.
     */
    private static final String PREFIX = "com.mivorio.dev430593.app578365.SetRingtoneService.";
    /**
     * Asset folder the episodes are bundled under; the same path opens the asset that the copied
     * sound is compared against byte for byte.
     */
    private static final String FOLDER = "Podcast19613/podcast_playlist_14";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, so the work is done when it
        // returns; only the local broadcasts are still queued on the main looper, and idle
        // delivers them.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsABundledEpisodeAsTheNotificationSoundAndRefusesAnEpisodeNotDownloaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Listens for both outcome actions; the extra DEFAULT category lets broadcasts that carry
        // that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        setAsSound(new AudioItem("intro.ogg", "Intro", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), answers);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification URI must lead to a media row whose content equals the asset,
        // flagged as a notification and filed under Notifications; try-with-resources closes all
        // three streams and the cursor.
        try (InputStream asset = app.getAssets().open(FOLDER + "/intro.ogg");
             InputStream copy = app.getContentResolver().openInputStream(sound);
             Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            assertEquals("Notifications", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        }

        setAsSound(new AudioItem("http://podcast.example/Podcast19613/episode1.ogg", "Episode 1", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);
        // The second answer, at index 1: a remote episode that was never downloaded gives ERROR
        // instead of a new alarm sound.
        assertEquals(PREFIX + "ERROR", answers.get(1));
    }
}
