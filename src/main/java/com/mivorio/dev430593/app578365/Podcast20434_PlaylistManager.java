/*
 * An IntentService that loads, expands and saves a playlist off the main thread, storing each
 * phase as a PlaylistStatus in private SharedPreferences and reporting outcomes as local
 * broadcasts. onHandleIntent dispatches on the action: LOAD reads a saved file through
 * Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the static current playlist with
 * tracks from string-array resources through Playlist.PlaylistBuilder, and SAVE writes the current
 * playlist. The static currentPlaylist is shared by every instance and is what EXPAND and SAVE
 * work on. CANCEL is acted on in onStartCommand on the main thread, which flags the service and
 * cancels whichever loader or builder the worker is using.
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

/**
 * As an IntentService, intents are handled one at a time on a single worker thread in the order
 * they arrive, so LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Podcast20434_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns loader and builder while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives this service instance; it is replaced after a successful LOAD or
     * EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts
     * report it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, in onStartCommand; nothing in this class clears it, so it stays set
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private static final String actionPrefix = "com.mivorio.dev430593.app578365.Podcast20434.";
    /**
     * Name of the private preferences file that holds the persisted "STATUS" key.
     */
    private static final String prefsName = actionPrefix + "PlaylistManager";
    public static final String ACTION_CANCEL = actionPrefix + "PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = actionPrefix + "PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_SECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Podcast20434_PlaylistManager() {
        super("Podcast20434_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 makes loadPlaylist accept
     * the saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast20434_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_SECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes without cancel or failure and the saved
     * copy is young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING.
     * A cancelled loader sets no status here. Example: maxAgeMillis 86,400,000 and an age of
     * 7,200,000 gives FRESH; an age of 90,000,000 gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the age is measured from when this request began rather
                // than from when reading ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age (timestamp later than now) counts as stale whenever a
                    // positive limit is set.
                    final long ageInMillis = now - loader.timestamp;
                    // A non-positive maxAgeMillis accepts a saved playlist of any age.
                    if (maxAgeMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // Error status is applied once, after the try, so every failure path ends the same way.
        if (errorStatus != null) setStatus(errorStatus);
        return playlist;
    }

    /**
     * Gives UNKNOWN when the preferences or the "STATUS" key are absent; a stored string that is
     * not an enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusRead = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusRead;
    }

    /**
     * Prefix for this service's broadcast actions, e.g. getPrefix() + "broadcast.ERROR".
     */
    public static String getPrefix() {
        return actionPrefix + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
     * plus an error broadcast. Otherwise the status moves SAVING, then SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING on IOException. The loader field is replaced, so a later cancel
     * targets this save.
     */
    private void savePlaylist(Playlist p, String filename) {
        // Starts as ERROR_SAVING so invalid arguments fall through to the error branch; cleared
        // once the arguments pass.
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
        if (p != null && filename != null && !"".equals(filename)) {
            errorStatus = null;
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorStatus = PlaylistStatus.ERROR_SAVING;
                }
            }
        }
        if (errorStatus != null) {
            setStatus(errorStatus);
            broadcastError(filename, null);
        }
    }

    /**
     * Persisting each change lets other components read the status through the static helpers
     * without holding this service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows; this is acceptable because it runs on the worker thread.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status, so callers set the error status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(getPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Podcast20434_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(Podcast20434_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(Podcast20434_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each static check reads the persisted status, so UNKNOWN (nothing stored yet) makes all of
     * them false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaved(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVED;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, since every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left running so the write can finish; a pending or running
        // builder is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename moves
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Read as milliseconds; when the extra is absent the limit is 86,400,000 ms, i.e.
                // one day, while createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_SECS,
                        24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // The result is reported only when neither the service flag, the loader nor a
                    // builder left by an earlier EXPAND was cancelled; otherwise CANCELLED_LOADING
                    // overwrites whatever loadPlaylist stored.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing was loaded.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanding = null;
                // Copied to a local so setCurrentPlaylist from another thread cannot change the
                // playlist in the middle of building.
                Playlist existing = currentPlaylist;
                if (existing == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String existingId = existing.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int creationResId = intent.getIntExtra(EXTRA_CREATIONS_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so savePlaylist later reports
                    // ERROR_SAVING for it.
                    final boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building so a cancel that arrived earlier skips the resource
                    // reads and the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing.id);
                        return;
                    } else if (existing != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the existing id, name, author,
                            // description, imageUrl and link, and gets tracks from the four
                            // string-array resources.
                            builder = new Playlist.PlaylistBuilder(existing.id,
                                    existing.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] creations = resources.getStringArray(creationResId);
                                builder.author = existing.author;
                                builder.description = existing.description;
                                builder.imageUrl = existing.imageUrl;
                                builder.link = existing.link;
                                expanding = builder.
                                        addTracks(files, titles, descriptions, creations).
                                        build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during the build gives
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingId);
                    } else if (expanding != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist.
                        AudioService.onPlaylistExpanded(expanding);
                        if (expanding != null) {
                            Intent i = new Intent();
                            i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on a SAVE request writes the expanded playlist.
                            currentPlaylist = expanding;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanding.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving follows the EXPANDED broadcast, so the stored status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) savePlaylist(expanding, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored even for invalid arguments; savePlaylist then replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a LOAD or EXPAND already running on the worker. The CANCEL intent is still passed to
        // super and queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null) builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_SAVE = actionPrefix + "PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = actionPrefix + "PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_CREATIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
}
