/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each request records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll progress through the static
 * readStatus helpers. A static currentPlaylist carries data between requests: a successful load
 * sets it, expand reads it and replaces it with the expanded copy, and save writes it to a file.
 * Cancel requests are caught in onStartCommand on the main thread, which marks the active loader
 * or builder cancelled; the load and expand paths check those flags after their long steps.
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

public class Podcast19740_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it unchecked.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns the loader and builder, while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last persisted status; the error and not-loaded broadcasts send its
     * name, so updateStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so once true it stays true for this
     * instance and any load or expand handled afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this instance, which IntentService stops once its queue is
     * empty; other classes reach it through the accessors below.
     */
    private static Playlist currentPlaylist;
    private static final String PACKAGE_PREFIX = "com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String STATUS_PREFS_FILENAME = "com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    /**
     * 86,400,000 ms, the max age a LOAD intent uses when it carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;
    public static String getPackagePrefix(){ return PACKAGE_PREFIX; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Podcast19740_PlaylistManager() {
        super("Podcast19740_PlaylistManager");
    }

    /**
     * Wraps the playlist in a PlaylistLoader and writes it to the named file; a null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(Podcast19740_PlaylistManager.this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field and the preferences together; putStatus uses commit, which is synchronous,
     * so readStatus elsewhere sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFS_KEY, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the saved
     * copy is fresh enough; each null path leaves a status explaining why, which onHandleIntent
     * then broadcasts.
     */
    private Playlist loadPlaylist(String filename, long ageLimit) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(Podcast19740_PlaylistManager.this, filename);
            if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
                updateStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                        : PlaylistStatus.CANCELLED_LOADING);
                return null;
            }
            long age = now - playlistLoader.timestamp;
            // A limit of zero or less turns the check off. Otherwise the age must lie between 0
            // and the limit: with the one-day default, a copy 90,000,000 ms old exceeds 86,400,000
            // and is STALE, and a future timestamp gives a negative age and is STALE too.
            if ((ageLimit <= 0) || ((age >= 0) && (age <= ageLimit))) {
                Playlist playlist = playlistLoader.readPlaylist(Podcast19740_PlaylistManager.this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent sets
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } else {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * The status extra lets a receiver tell which operation failed and how; filename and playlist
     * id are added only when known.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status from any context, falling back to UNKNOWN when nothing was stored
     * yet; a stored string naming no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_PREFS_KEY)))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a still pending or running loader cancelled, and cancels a builder that is still
        // pending or running.
        if ((status != PlaylistStatus.SAVING) //don't cancel while saving
                && (playlistLoader != null)
                && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null)
                && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so the LOAD, EXPAND and SAVE
     * branches never overlap within this instance; an intent with any other action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole request, validation
                // included.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, max_age_millisecs);
                // A cancel may arrive on the main thread while loadPlaylist runs, so it is checked
                // afterwards and overrides the result and status the load produced, going out as
                // an error broadcast.
                if ((cancelled)
                        || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                        || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Not loaded but not cancelled: the status extra carries the reason loadPlaylist
                // recorded, such as NOT_FOUND or STALE.
                if (result == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                if (result != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so a receiver that calls getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = result;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlist_id = null;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlist_id = playlist.id;
                // Each of the four array ids falls back to 0 when missing; 0 names no resource, so
                // getStringArray throws Resources.NotFoundException unless callers pass all four.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since "".equals(null) is false, and is then
                // rejected inside savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = ((!("".equals(filename)))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                Playlist result = null;
                Resources res;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        // The builder starts from the original id and name, copies author,
                        // description, image URL and link, and takes the four parallel string
                        // arrays as tracks.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] track_types = res.getStringArray(track_types_res_id);
                            playlistExpander.author = playlist.author;
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.link = playlist.link;
                            result = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // Checked after build because a cancel from onStartCommand can reach the builder
                // mid-build; it overrides the result.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                if (result != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist, which also becomes currentPlaylist.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id); //this is the new one
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the expanded broadcast, so status moves on from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(result, filename);
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist sets it again, so a null currentPlaylist or filename
                // still passes through SAVING before ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast19740_PlaylistManager.this.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A cancel sets the flag, marks the live loader and builder, and asks the service to stop;
     * super still queues the intent, and the worker's cancel branch ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancel right away, before queued intents are processed
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD intent with max age 0, which disables the freshness check, so any saved copy
     * of the file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19740_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
