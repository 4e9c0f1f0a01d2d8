/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Load reads a named file through
 * PlaylistLoader and can reject it by age; the result goes into the static currentPlaylist. Expand
 * rebuilds that playlist from four string-array resources named in the intent through
 * PlaylistBuilder, and can chain a save; save writes the current playlist. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static is* helpers can
 * query it from any context. CANCEL intents are acted on in onStartCommand, on arrival, rather
 * than waiting in the queue.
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

/**
 *
 * <p>This service will perform operations involving loading or saving playlist files to/from
 * storage using an {@link IntentService}. The intent service keeps itself around as long as
 * necessary to ensure it will finish all pending requests.</p>
 *
 * <p>All intents are received here through the {@link #onHandleIntent(Intent)} method.
 * that calls out to the appropriate handlers for all intents passed to this
 * service.</p>
 */
public class Podcast21844_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which IntentService runs before any onHandleIntent call; every broadcast
     * helper below sends through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist. Load sets it, expand reads and replaces it, and
     * save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * broadcastError and the not-loaded broadcast copy this name into the STATUS extra, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * the worker thread uses them. The loader is replaced by each load and each save.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this, and only to true, so later load and expand requests handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Returns the namespace prefix used by this service.
     *
     * @return the prefix
     */
    public static String getPrefix() {
        // Action and broadcast names in this class begin with this prefix; extra keys do not.
        return "com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.";
    }

    public Podcast21844_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super(Podcast21844_PlaylistManager.class.getSimpleName());
    }


    /**
     * Creates an intent that starts this service to perform action Load. If a Load is requested
     * while another save or load is in progress it will be queued up to be handled by this service.
     *
     * @param context the context the intent is created for
     * @param name the playlist file name
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String name) {

        Intent startIntent = new Intent(
                "com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.action.LOAD", null, context,
                Podcast21844_PlaylistManager.class);
        // onHandleIntent reads this FILENAME extra. The MAX_AGE extra of 0 replaces the 86400000
        // ms default that onHandleIntent uses when the extra is absent.
        startIntent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", name);
        // setting to 0 disables maxAge checking
        startIntent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return startIntent;
    }
    /**
     * Handle action Load in the provided background thread with the provided
     * parameters. Each request will be handled sequentially.
     *
     * @param name the playlist file name
     * @param maxAgeMilliSecs the maximum accepted age of the stored playlist, 0 to accept any age
     */
    private Playlist loadPlaylist(String name, long maxAgeMilliSecs) {
        // Stays null on every failure path. The reason is left in status rather than returned.
        Playlist newPlaylist = null;

        // A fresh loader per call means onDestroy and CANCEL reach the operation that is running
        // now.
        playlistStore = new PlaylistLoader();
        if(playlistStore != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, name);
                // A cancelled loader returns without a new status, leaving LOADING. onHandleIntent
                // then sees isCancelled and reports CANCELLED_LOADING.
                if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if(playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return newPlaylist;
                }
                // Example: with maxAge 86400000, a timestamp 3600000 ms old passes. A timestamp
                // later than currentTime gives a negative age, which counts as STALE. With maxAge
                // 0 this check is skipped entirely.
                long ageInMilliSecs = currentTime - playlistStore.timestamp;
                if(maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)){
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }
                // The playlist is read only after both checks. FRESH is stored and AudioService is
                // told before onHandleIntent broadcasts.
                newPlaylist = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    /**
     * Reads the same preferences file and key that storeStatus writes, and returns UNKNOWN when
     * nothing has been stored yet. Being static, it works from any ContextWrapper without a
     * service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")){
                // valueOf needs the exact enum name. storeStatus writes status.name(), so the
                // value round-trips.
                retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retVal;
    }
    /**
     * @see IntentService
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through the app-local LocalBroadcastManager, so only receivers in this
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * @see IntentService
     */
    @Override
    public void onDestroy() {
        // Make sure to cancel any long running operations...
        if(status != PlaylistStatus.SAVING){
            // The loader is cancelled only when no save is in progress, so a running save is left
            // to finish.
            if(playlistStore != null){
                if(playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The builder is cancelled whatever the status.
        if(expander != null){
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    /**
     * Handles the load, expand and save actions. Expanding is typically requested after
     * a playlist has been loaded in stripped form and more information is wanted.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours and applies only when the extra is
                // absent; createLoadIntent always sends 0.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(
                                "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A missing or empty name fails before storage is touched. A null name means the
                // error broadcast carries no FILENAME extra.
                if(filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation from the flag, the loader or the builder takes priority over a
                    // returned playlist. A playlist loaded just before the cancel is dropped, and
                    // currentPlaylist is not updated.
                    if(cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist and no cancellation: status holds the reason set by
                        // loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, and it is sent
                        // in the STATUS extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
            } else if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored first, so isExpanding and isSavingOrExpanding report true
                // during the build.
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot of the static field, so a setCurrentPlaylist call during
                // the build does not change the playlist being expanded.
                final Playlist currentPlaylist = Podcast21844_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if(currentPlaylist != null){
                    playlistId = currentPlaylist.id;
                    // Each of the four resource IDs is 0 when its extra is absent.
                    final int arrayResFiles =
                            intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int arrayResTitles =
                            intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int arrayResDescriptions =
                            intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int arrayResTrackTypes =
                            intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    final String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                    // Saves only when SAVE_AFTER_EXPANDING is true and the name is not empty. A
                    // null name passes this test and is rejected later by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);
                    Playlist expandedPlaylist = null;
                    // The flag is checked before any resource is read, so a prior CANCEL skips the
                    // build.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,currentPlaylist.id);
                        return;
                    } else if(currentPlaylist == null) {
                        // nothing to do
                    } else {
                        Resources res = getResources();
                        if(res != null) {
                            // The builder starts from the current id and name and copies
                            // description, image URL, author and link. Tracks come only from the
                            // four resource arrays.
                            expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if(expander != null) {
                                String[] files = res.getStringArray(arrayResFiles);
                                String[] titles = res.getStringArray(arrayResTitles);
                                String[] descriptions = res.getStringArray(arrayResDescriptions);
                                String[] trackTypes = res.getStringArray(arrayResTrackTypes);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's own cancel flag, set by onDestroy or a CANCEL intent, wins
                    // over a built result.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if(expandedPlaylist != null) {
                        // The order matters: EXPANDED is stored, AudioService is told, and the
                        // static is replaced before the broadcast. The optional save runs after
                        // that.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast21844_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same request on the same thread. Its SAVING and
                        // then SAVED or ERROR_SAVING status replaces EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist stores SAVING again, or stores ERROR_SAVING when the current
                // playlist is null or the name is missing.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Podcast21844_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                // Unlike expand, there is no cancellation check before this save.
                savePlaylist(currentPlaylist,filename);
            } else if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Handles the Start Command interrogating the intent for info, handling requests such as
     * cancel attempts.
     *
     * @see Service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL affects
        // work in progress instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistStore != null) {
                    // The loader state is set directly, as in onDestroy, but here even during a
                    // save.
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf is called, but super.onStartCommand below still queues the intent. Its
                // branch in onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns the static playlist shared by all instances. It is null until a load, an expand or
     * setCurrentPlaylist has set it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines status of the PlaylistManager.
     *
     * @return true if user will need to wait while the current playlist expands additional data
     */
    static boolean isExpanding(ContextWrapper context){
        // Reads the stored status rather than the field, so the answer does not depend on a
        // running service instance.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines status of the PlaylistManager.
     *
     * @return true if user will need to wait while the current playlist is loading or expanding
     * additional data
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        // Only LOADING and EXPANDING count. SAVING does not.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines status of the PlaylistManager.
     *
     * @return true if user will need to wait while the playlist is saving or if the current
     * playlist is expanding additional data
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        // Only SAVING and EXPANDING count. LOADING does not.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    /**
     * Replaces the shared playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast21844_PlaylistManager.currentPlaylist = playlist;
    }
    /**
     * The field and the stored copy are updated together, before any broadcast that reports the
     * status.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status){
        SharedPreferences sp = getSharedPreferences(
                "com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager",
                MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it, and readStatus from another component sees it.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a missing or empty name fails with ERROR_SAVING before any loader is
        // created.
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The new loader wraps the playlist and replaces the one from any earlier load.
            // onDestroy leaves it alone while status is SAVING.
            playlistStore = new PlaylistLoader(playlist);
            if(playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is stored before the broadcast, so a receiver reading the status sees
                    // the finished state.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    /**
     * Carries only the filename. Receivers that need the playlist call getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra is always present. FILENAME and PLAYLIST_ID are added only when non-null,
     * so receivers must allow for either one being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
