/*
 * onHandleIntent reads the three extras, opens the episode through open and copies it with copy.
 * From Android 10 on it copies into a new MediaStore row. Before that it writes a file in the
 * public folder and then registers it. The inserted row's URI becomes the default sound for the
 * chosen type. Any IOException or RuntimeException along the way leaves the answer as ERROR, and
 * the broadcast goes out in both outcomes.
 */
package com.mivorio.dev430593.app578365;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets an episode as the ringtone, notification or alarm sound (RINGTONE_TYPE): adds a copy of
 * its file (an asset of AUDIO_FOLDER, a local file or a download of the audio cache) to the media
 * store, in the shared folder of that kind of sound, and makes it the default. Answers with the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and answer action is this prefix plus a short name, e.g. PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev430593.app578365.SetRingtoneService.";

    public SetRingtoneService() {
        // The name labels the IntentService's worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step up to setting the default completes.
        String result = "ERROR";
        // A null item gives a null resource, which try-with-resources does not close. open also
        // returns null for a remote episode that is not downloaded, and both cases end as ERROR.
        try (InputStream in = item != null ? open(item, folder) : null) {
            if (in != null) {
                // Notification and alarm types pick their own shared folders; any other type value
                // goes to the ringtones folder.
                String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
                // The last segment of the item's uri serves as the display or file name, and its
                // extension is used to guess the MIME type.
                String name = new File(item.uri).getName();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // For the three known types exactly one of these flags is true; for any other type
                // value all three are false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri uri;
                // On Android 10 and later the row is inserted first and the bytes are written
                // through the returned URI. Before that the file is written first and its absolute
                // path is registered in DATA.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // mkdirs's result is not checked; a folder that cannot be made shows up as the
                    // FileOutputStream's FileNotFoundException, an IOException that ends as ERROR.
                    target.getParentFile().mkdirs();
                    copy(in, new FileOutputStream(target));
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    // getContentUriForPath picks the internal or external audio table from the
                    // file's path.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                }
                // The default now points at the media store copy, not at the episode's own file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Receivers must list the default category in their filters to match this broadcast.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies until the end of the stream and closes target on the way out, even on failure; in is
     * left for the caller's try-with-resources to close.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The episode's file, or null when a remote episode is not downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the intent's folder, e.g. folder "audio" and uri "ep1.mp3"
        // open "audio/ep1.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            // Remote episodes are read only from the download cache, whose map is found by its
            // file name.
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            // With no cache, or with the item not cached, the File has an empty path, isFile is
            // false and null comes back.
            File file = new File(cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "");
            return file.isFile() ? new FileInputStream(file) : null;
        }
        // Anything else is taken as a local path; a missing file throws FileNotFoundException,
        // which ends as ERROR.
        return new FileInputStream(item.uri);
    }
}
