/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. Callers build intents with the static helpers and then read progress through
 * readStatus and its wrappers. Each step goes through updateStatus, which saves the status to
 * SharedPreferences so other components can query it. Outcomes are reported as local broadcasts.
 * The worker thread and the main thread share the loaded playlist in static sCurrentPlaylist, and
 * they share the volatile loader, expander and cancel flag, which onStartCommand and onDestroy use
 * to stop work that is running.
 */
package com.mivorio.dev430593.app578365;

import static com.mivorio.dev430593.app578365.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast19872_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names are built on this prefix, and getActionPrefix returns it, so
     * a receiver that filters by prefix matches every broadcast sent here.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_TABLE = "com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * This is static so it outlives any one service instance. LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it. Access is not synchronized, so it is a plain shared reference
     * between threads.
     */
    private static Playlist sCurrentPlaylist;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * These are volatile because the worker thread assigns them in loadPlaylist, savePlaylist and
     * EXPAND, while the main thread reads and cancels them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistBuilder mExpander;
    /**
     * Holds the last value passed to updateStatus. broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing here clears it, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean mCancelled;

    public Podcast19872_PlaylistManager() {
        super("Podcast19872_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_TABLE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                foundStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return foundStatus;
    }

    /**
     * A max age of 0L makes loadPlaylist accept a saved playlist of any age. An intent built
     * without this extra falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast19872_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Each of these helpers does a fresh preferences read, so two calls can see different states
     * while the worker is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING) || (status == EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == LOADING) || (status == EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING, mLoader is the one savePlaylist created for writing, so it is left alone.
        // Otherwise a pending or running loader is marked CANCELLED before the service goes away.
        if (mStatus != SAVING) {
            if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once. With a null filename, broadcastError
                // leaves out the filename extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation from any of the three sources wins over the load result. A
                    // playlist that has already been read is then dropped, and sCurrentPlaylist
                    // keeps its old value.
                    if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
                        updateStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static reference is set before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist get the new playlist.
                                sCurrentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                mBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result means loadPlaylist left the status at STALE, NOT_FOUND
                            // or ERROR_LOADING, and the broadcast passes that status on.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // If a resource-id extra is missing, getStringArray is called with id 0, which is
                // not a valid resource, and it throws Resources.NotFoundException.
                final int defaultResId = 0;
                updateStatus(EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist newlyExpanded = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // This is checked before any arrays are read, so a cancel that arrived earlier
                    // skips the build completely.
                    if (mCancelled) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (playlist != null && resources != null) {
                            // A new builder is assigned on every expand and stored in the volatile
                            // field before any tracks are added, so a CANCEL can reach it while
                            // the build is running.
                            mExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (mExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The modes and metadata are copied from the current playlist, so
                                // the expanded one keeps them.
                                mExpander.title = playlist.title;
                                mExpander.shuffleMode = playlist.shuffleMode;
                                mExpander.repeatMode = playlist.repeatMode;
                                mExpander.author = playlist.author;
                                newlyExpanded = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins even if build() returned a playlist, so the result
                    // is dropped and sCurrentPlaylist stays unchanged.
                    if (mExpander != null && mExpander.isCancelled()) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newlyExpanded != null) {
                            updateStatus(EXPANDED);
                            // Passes the expanded playlist; the static reference is switched to
                            // it only afterwards.
                            AudioService.onPlaylistExpanded(newlyExpanded);
                            if (newlyExpanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sCurrentPlaylist = newlyExpanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newlyExpanded.id);
                                mBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on this same worker thread right away, so the status
                            // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newlyExpanded, filename);
                            }
                        } else {
                            updateStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If there is no current playlist or the filename is empty, savePlaylist changes
                // this SAVING status to ERROR_SAVING.
                updateStatus(SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load finished without being cancelled or failing and the
     * file was not too old. In every other case it returns null and leaves the reason in the
     * status. The current time is taken before load runs, so the time spent loading does not count
     * toward the age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                mLoader.load(this, filename);
                // On cancel, status stays LOADING and null is returned; on failure it becomes
                // ERROR_LOADING.
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    long ageMillis = now - mLoader.timestamp;
                    // a maxAgeMillis of zero or less accepts a playlist of any age
                    boolean tooStale = (maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis);
                    if (tooStale) {
                        updateStatus(STALE);
                    } else {
                        playlist = mLoader.readPlaylist(this);
                        updateStatus(FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (mLoader.hasFailed()) {
                    updateStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Both the field and the preferences are updated here, so status changes should always go
     * through this method and never set mStatus directly.
     */
    private void updateStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_TABLE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call from another component sees
                // the new value as soon as this returns.
                e.commit();
            }
        }
    }

    /**
     * Checks the input, then puts a loader wrapping the playlist into mLoader. While the status is
     * SAVING, onDestroy leaves that loader alone. An IOException produces ERROR_SAVING and an
     * error broadcast, not a thrown exception.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(SAVING);
        mLoader = new Playlist.PlaylistLoader(playlist);
        if (mLoader == null) {
            return;
        }
        try {
            mLoader.save(this, filename);
            updateStatus(SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, which is taken from mStatus at send time. A
     * null filename or playlist id is left out of the intent, not sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
