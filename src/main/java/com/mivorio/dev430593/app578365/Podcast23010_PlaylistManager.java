/*
 * Runs as a background IntentService that loads a playlist from a file, expands the current
 * playlist with tracks read from string-array resources, or saves the current playlist to a file,
 * and reports each outcome as a local broadcast. onHandleIntent handles requests one at a time on
 * the worker thread. A cancel request is caught earlier in onStartCommand on the main thread, so
 * it can flag the loader or builder that is running. Every state change goes through setStatus,
 * which keeps the instance field and a SharedPreferences entry in step, so static helpers such as
 * readStatus can query progress from any context. A loaded or expanded playlist goes into a static
 * field shared across the process and is also handed to AudioService.
 */
package com.mivorio.dev430593.app578365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev430593.app578365.Playlist.PlaylistBuilder;
import com.mivorio.dev430593.app578365.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast23010_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.";
    /**
     * Drops the trailing dot from ACTION_PREFIX; the result names the preferences file that holds
     * the stored status.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String BROADCAST_EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
    static final String BROADCAST_EXTRA_STATUS_NAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
    static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";


    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";

    static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; onHandleIntent writes it on the worker thread and the static accessors read
     * or replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last stored under PREF_STATUS by this instance; broadcastError and the
     * not-loaded broadcast send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for both loading and saving; volatile because the worker thread assigns it
     * while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile PlaylistLoader playlistFileTask;
    private volatile PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request and never cleared, so every later load or expand on this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Podcast23010_PlaylistManager() {
        super("Podcast23010_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFileTask != null) {
                    playlistFileTask.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, so destroying the service cannot leave a half-written
        // file; only a pending or running load is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFileTask != null) && (playlistFileTask.isPending() || playlistFileTask.isRunning())) {
            playlistFileTask.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name goes with every error, so receivers can tell which operation failed
     * and in what way; the filename and id extras are added only when known.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS_NAME, status.name());

        if (playlistFileName != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFileName);
        }

        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxFileAge > 0.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast23010_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null for every outcome except success and leaves the reason in status:
     * ERROR_LOADING, CANCELLED_LOADING, STALE or NOT_FOUND. On success the status is FRESH, and
     * AudioService gets the playlist before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        Playlist playlist = null;
        playlistFileTask = new PlaylistLoader();

        if (playlistFileTask != null) {
            try {
                long start = System.currentTimeMillis();
                playlistFileTask.load(this, filename);

                if (playlistFileTask.isCancelled() || playlistFileTask.hasFailed()) {
                    // A failure outranks a cancellation when both flags are set.
                    setStatus(playlistFileTask.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.CANCELLED_LOADING);
                    return playlist;
                }

                // start is taken before load runs, so the age is measured against the time the
                // request began.
                long fileAge = start - playlistFileTask.timestamp;

                // Example with maxFileAge = 86400000: a file saved two days earlier gives fileAge
                // = 172800000, which exceeds the limit, so the status is STALE. A negative age,
                // meaning the timestamp lies after start, is also treated as stale.
                if ((maxFileAge > 0) && ((fileAge < 0) || (fileAge > maxFileAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFileTask.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist pl = null;

                do {
                    if ((playlistFilename == null) || "".equals(playlistFilename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(playlistFilename, null);
                        break;
                    }

                    pl = loadPlaylist(playlistFilename, maxFileAge);

                    // playlistFileTask.isCancelled() right after a load is treated here as
                    // cancellation, whatever status loadPlaylist set.
                    if (cancelled || ((playlistFileTask != null) && playlistFileTask.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }

                    // currentPlaylist is set before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = pl;
                            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, pl.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancellation; the
                        // status extra tells receivers the reason, such as STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS_NAME, status.name());
                        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFilename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                } while (false);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
                // cannot switch playlists partway through the expansion.
                Playlist pl = currentPlaylist;

                do {
                    if (pl == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        break;
                    }

                    final String playlistId = pl.id;

                    // The resource ids default to 0, which names no resource, so a request missing
                    // any of the four makes getStringArray throw Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // reports ERROR_SAVING instead of writing.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources res = null;

                    // Checks for cancellation before the four resource arrays are read and the
                    // builder runs.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        res = pl == null ? null : getResources();
                    }

                    if (res != null) {
                        // Stored in the field so that a cancel request or onDestroy can reach the
                        // builder while it runs.
                        playlistExpander = new PlaylistBuilder(pl.id, pl.name);

                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descriptions = res.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = res.getStringArray(trackTypesResourceId);

                            // Seeds the builder with the current playlist's details.
                            playlistExpander.title = pl.title;
                            playlistExpander.author = pl.author;
                            playlistExpander.description = pl.description;
                            playlistExpander.imageUrl = pl.imageUrl;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation is checked first, so a cancelled builder reports
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order of steps: set the status, notify AudioService, publish the
                        // playlist and broadcast, then save if asked. The save moves the status on
                        // to SAVED or ERROR_SAVING and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    return;
                } while (false);
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this request is handled, which may be
                // one loaded or expanded by an earlier queued request.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * The PlaylistLoader built from the playlist goes into playlistFileTask while status is
     * SAVING, so onDestroy sees the save and does not cancel it. Any failure leaves ERROR_SAVING
     * and sends an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFileTask = new PlaylistLoader(playlist);

            if (playlistFileTask == null) {
                return;
            } else {
                try {
                    playlistFileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

}
