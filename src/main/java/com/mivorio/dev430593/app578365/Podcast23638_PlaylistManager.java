/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A status value is kept both in a
 * field and in private shared preferences, so static helpers can answer from any context without a
 * service instance. Loading reads a file through Playlist.PlaylistLoader and stores the result in
 * the static currentPlaylist. Expanding and saving read that same static, so a load or
 * setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which marks the worker's loader and builder cancelled through the volatile fields they
 * share.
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

public class Podcast23638_PlaylistManager extends IntentService {
    /**
     * Replaced on each load or save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest expansion, kept after the request ends, so a cancel or onDestroy can
     * reach it while it runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and checked by load and expand requests; nothing in this class clears
     * it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. onDestroy reads it, and it supplies the status extra of
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. It is set after a successful load or expansion
     * and read by expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL does its work in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * IDs of string-array resources read during expansion; an absent extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";

    /**
     * A value of zero or less turns off the age check. When the extra is absent, onHandleIntent
     * uses 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used as the shared-preferences file name and, with a trailing dot, as the prefix returned by
     * getKeyPrefix.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast23638_PlaylistManager() {
        super("Podcast23638_PlaylistManager");
    }

    /**
     * Creates an intent asking this service to load the given playlist file, with no
     * maximum age for the stored playlist.
     * @param context Context
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class routes the intent to this service. The max age of 0 makes
        // loadPlaylist accept the file whatever its age.
        Intent loadTask = new Intent(ACTION_LOAD, null, context, Podcast23638_PlaylistManager.class);
        loadTask.putExtra(EXTRA_FILENAME, filename);
        loadTask.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadTask;
    }

    /**
     * Returns null when loading was cancelled, the file was invalid, missing or unreadable, or the
     * stored copy is stale. In each case except cancel, the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel arriving on the main thread can mark
        // this loader while it is still loading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when this call began. For example, a timestamp of 1000 and
                // a start of 5000 give an age of 4000, which is STALE under a limit of 3000 and
                // accepted under a limit of 0.
                long startDate = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = startDate - loader.timestamp;
                    // A negative age, meaning a timestamp later than the start, counts as stale
                    // whenever a positive limit is set.
                    if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it returns UNKNOWN when the key was
     * never written. A stored string that names no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(STATUS_KEY)) {
                String statusString = statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Seeds the static playlist that expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast. A null filename is simply left out of that broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
        // not cut short.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED and its broadcast happen only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field serves this instance and its broadcasts; the preference serves the static queries
     * made from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next
                // broadcast and receivers calling getStatus see it.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller sets the status just before calling
     * this. A null filename or ID is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because every broadcast helper uses it, and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is under way and it is pending or running; its
        // state is set directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoading already reports true while the
                // request is validated.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only to intents that lack the extra, because
                // createLoadIntent always puts 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Any of three signals counts as a cancel: the flag, the loader's state, or the
                // state of an expander left from an earlier expand request.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver calling getCurrentPlaylist gets
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why no playlist came back.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The source is the static playlist rather than an intent extra, so a load or
                // setCurrentPlaylist must precede an expand request.
                Playlist extraPlaylist = currentPlaylist;
                if (extraPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so that later error broadcasts carry the source ID.
                String playlistId = extraPlaylist.id;
                // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. If the flag is true, savePlaylist then rejects
                // the null filename with ERROR_SAVING after the expansion has already been
                // broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                          false);
                // Checked before any resources are read, so a cancel that came first skips the
                // build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, extraPlaylist.id);
                    return;
                }
                else {
                    if (extraPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The built playlist keeps the source playlist's ID and name.
                            expander = new Playlist.PlaylistBuilder(extraPlaylist.id,
                                                                    extraPlaylist.name);
                            if (expander != null) {
                                String[] extraFiles = resources.getStringArray(filesResId);
                                String[] extraTitles = resources.getStringArray(titlesResId);
                                String[] extraDescriptions = resources.getStringArray(descriptionsResId);
                                String[] extraTrackTypes = resources.getStringArray(trackTypesResId);
                                // The built playlist keeps the source playlist's title, author,
                                // description and image.
                                expander.title = extraPlaylist.title;
                                expander.author = extraPlaylist.author;
                                expander.description = extraPlaylist.description;
                                expander.imageUrl = extraPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(extraFiles,
                                                                      extraTitles,
                                                                      extraDescriptions,
                                                                      extraTrackTypes).build();
                            }
                        }
                    }
                }
                // A cancel during building yields CANCELLED_EXPANDING even if a playlist was
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Status moves to EXPANDED first. An optional save then replaces it with
                    // SAVING, followed by SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // get the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // A null build result, including the case where no resources were available,
                    // ends as ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist. savePlaylist sets SAVING again and fails with
                // ERROR_SAVING if the playlist is null.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * The super implementation of this method causes onStart to be called. This class
     * overrides this method in order to cancel any load or expansion when the service receives
     * a cancel intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before the intent is queued for the
        // worker, so a cancel reaches a running load or expansion without waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy repeats the cancellation for any
                // pending or running loader or builder.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
