/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts. The latest playlist is kept in a static field
 * that other components read and replace. Every status change is stored in a private
 * SharedPreferences file, so the static is* helpers can check progress from any context without a
 * service instance. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag
 * a load or expand that is already running. The volatile fields carry that flag across threads.
 */
package com.mivorio.dev430593.app578365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast20406_PlaylistManager extends IntentService {

    /**
     * The package prefix builds action and broadcast names and also names the preferences file
     * that holds the status; the extra prefix builds every extra key.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.extra";

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, and
     * SAVE and EXPAND read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Podcast20406_PlaylistManager() {
        super("Podcast20406_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service;
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) {
        boolean result = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean result = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        boolean result = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, overriding the 24-hour default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(PACKAGE_PREFIX + ".action.LOAD", null, context, Podcast20406_PlaylistManager.class);
        result.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        result.putExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService queues intents for the worker, so a CANCEL would otherwise wait behind the
     * running job. Handling it here sets the flags immediately. The intent is still passed to
     * super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((PACKAGE_PREFIX + ".action.CANCEL").equals(action)) {
                cancelled = true;
                if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PACKAGE_PREFIX + ".action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                // Fallback is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) when the intent
                // carries no max age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns and wins over any playlist
                    // that was read.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            bi.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                            bi.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bi);
                        }
                    } else {
                        Intent bi = new Intent();
                        bi.setAction(PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status carries the reason set inside loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        bi.putExtra(EXTRA_PREFIX + ".STATUS", status.name());
                        bi.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                        broadcastManager.sendBroadcast(bi);
                    }
                }
            } else if ((PACKAGE_PREFIX + ".action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This local shadows the static field with the same name; saving an empty current
                // playlist ends in ERROR_SAVING.
                Playlist currentPlaylist = Podcast20406_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((PACKAGE_PREFIX + ".action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist playlist = Podcast20406_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so the error broadcasts after the build still name the playlist that
                    // was being expanded.
                    String oldPlaylistId = playlist.id;

                    // Each resource id defaults to 0 when the extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old id and name and copies the metadata.
                            // Tracks come from four resource string arrays passed together to
                            // addTracks.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                Playlist p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                result = p;
                            }
                        }
                    }
                    // A CANCEL or onDestroy during addTracks or build marks the expander
                    // cancelled, which takes priority over the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent bi = new Intent();
                            bi.setAction(PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            bi.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(bi);
                        }

                        // Saving runs on the same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(result, filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if ((PACKAGE_PREFIX + ".action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough; otherwise it returns null with the reason in the status. A new loader replaces the
     * field so cancel requests reach this load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                long loadAttemptedAt = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // If the loader is cancelled but has not failed, no status is set here and the
                // caller's cancel check handles it.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Example: an attempt at 100,000,000 ms with a file timestamp of 20,000,000
                    // gives an age of 80,000,000. That is within the one-day default of
                    // 86,400,000, so the file counts as FRESH. An age of 90,000,000, or a negative
                    // age from a future timestamp, gives STALE unless maxAgeMillisecs is 0 or
                    // less.
                    long fileAge = loadAttemptedAt - fileLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        result = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the given playlist to the named file and broadcasts either PLAYLIST_SAVED or ERROR
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees the saver and, with status SAVING,
            // leaves it running.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader == null) {
                return;
            } else {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored value in step. The field feeds the STATUS extra in
     * broadcasts; the stored value feeds readStatus in other components.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus("STATUS", s);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PACKAGE_PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The trailing dot lets callers append names such as "action.LOAD" or "broadcast.ERROR".
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX + ".";
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction(PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(PACKAGE_PREFIX + ".broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_PREFIX + ".STATUS", status.name());
        if (filename != null) bi.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        if (playlistId != null) bi.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(bi);
    }

}
