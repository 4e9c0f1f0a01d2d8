/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each outcome is reported through local broadcasts and through a
 * status that setStatus keeps in memory and also commits to private shared preferences, so the
 * static queries can read it from any ContextWrapper without a service instance. The last loaded
 * or expanded playlist is held in a static field shared with callers. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander so the worker's
 * checks end the job as cancelled.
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

public class Podcast23747_PlaylistManager extends IntentService {

    /**
     * Actions sent to this service and the broadcasts it sends all start with this prefix;
     * receivers must match the full strings, and getActionPrefix exposes the prefix.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.";

    /**
     * Extras use a separate prefix that lacks the class segment found in ACTION_PREFIX, so extra
     * keys must be built from these constants and not from the action prefix.
     */
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev430593.app578365.PlaylistManager.";

    /**
     * Name of the private shared preferences file that holds the single status entry under
     * STATUS_PREF_KEY.
     */
    private static final String STATUS_PREF =
        "com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Carries the PlaylistStatus name as a string, taken from the status field when the broadcast
     * is sent.
     */
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The four resource-id extras feed ACTION_EXPAND and each must name a string array; an absent
     * extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; createLoadIntent always
     * sends 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it, and other classes reach it through the package-level accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts put its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the most recent loader and builder so that cancellation from onStartCommand or
     * onDestroy can reach the job in progress; savePlaylist also replaces loader with one that
     * wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expand in progress makes
     * both queries return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        boolean isLoading = false;
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        boolean isSaving = false;
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    static boolean isSaved(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.SAVED;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        /* Return the playlist status from the shared preferences */
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
            STATUS_PREF,
            Context.MODE_PRIVATE
        );
        // With no stored entry the result stays UNKNOWN; stored values are written only by
        // saveStatusPref as enum names, which valueOf maps back.
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            String statusValue = prefs.getString(
                STATUS_PREF_KEY,
                PlaylistStatus.UNKNOWN.name()
            );
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    /**
     * Sends a max age of 0, so a load started with this intent never ends STALE whatever the
     * file's timestamp; the 24-hour default in onHandleIntent applies only when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Podcast23747_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public Podcast23747_PlaylistManager() {
        super("Podcast23747_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way, the loader, which then wraps the playlist being written, is
        // left to finish; any other running or pending load is marked cancelled. The expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                /**Load playlist from the file pointed to by intent
                extra EXTRA_FILENAME. */

                setStatus(PlaylistStatus.LOADING);

                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);

                /* Default maximum age in milliseconds of the playlist:
                24 hours (1000 * 60 * 60 * 24).
                */
                final long defaultMaxAgeMillisecs = 
                        86400000;
                // Example: with no max-age extra and a file stamped 25 hours ago, the age of
                // 90,000,000 ms exceeds 86,400,000, and the load ends STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        defaultMaxAgeMillisecs);

                // A null or empty filename skips loading and reports ERROR_LOADING through an
                // error broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);

                    // A cancelled expander also counts here, because the expander field can still
                    // hold a builder from an earlier expand handled by this instance.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        /* There was a request to cancel this service,
                        or the loader or the expander was cancelled. */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        /* The playlist was loaded successfully. Broadcast this. */
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast is sent, so a receiver can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        /* There was a problem loading the playlist. Broadcast this. */
                        Intent broadcastIntent = new Intent();
                        // Reached when loadPlaylist returned null without any cancellation;
                        // EXTRA_STATUS then carries the status that loadPlaylist set, such as
                        // STALE or NOT_FOUND.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /**Expand the current playlist based on the data in
                the string arrays loaded from the res IDs supplied with
                the intent.*/

                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist; without one this branch ends with ERROR_EXPANDING and an
                // error broadcast that has neither filename nor id.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    // The id is kept so that error broadcasts sent after building can still name
                    // the source playlist.
                    String savedPlaylistId = sourcePlaylist.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String intentFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the flag is still read, and a later
                    // savePlaylist call with that null name reports ERROR_SAVING.
                    if (!"".equals(intentFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // A cancel that arrived before building starts ends the job here, before any
                    // builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before the string arrays are read and
                                // built, so that a CANCEL handled in onStartCommand can cancel it
                                // mid-build.
                                expander = new Playlist
                                    .PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                                if (expander != null) {
                                    String[] fileArray = res.getStringArray(files_res_id);
                                    String[] titlesArray = res.getStringArray(titles_res_id);
                                    String[] descriptionsArray = res.getStringArray(descriptions_res_id);
                                    String[] trackTypesArray = res.getStringArray(track_types_res_id);

                                    // Playlist-level metadata is copied so the expanded playlist
                                    // keeps the source's description, link, author and image.
                                    expander.description = sourcePlaylist.description;
                                    expander.link = sourcePlaylist.link;
                                    expander.author = sourcePlaylist.author;
                                    expander.imageUrl = sourcePlaylist.imageUrl;

                                    playlist = expander.addTracks(fileArray,
                                        titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                                }
                            }
                        }
                    }

                    // A cancelled builder is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist, and in that case the current playlist is left
                    // unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // moving the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, intentFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /**Save playlist to file. */

                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand. */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService handles queued intents one at a time, so a CANCEL reaching
            // onHandleIntent would run only after the current job. It is handled here on the main
            // thread instead: the loader and expander are flagged and the service is asked to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and its onHandleIntent branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load starts, so that a cancel from onStartCommand can mark
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long thisRunMillisecs = System.currentTimeMillis();
                long ageMillisecs = 0;

                loader.load(this,
                    fileName);
		// A cancelled load leaves playlist null without setting a status, so the
		// caller's cancel check must report it.
		if (!loader.isCancelled() &&
                    !loader.hasFailed()) {
                    // Example: with maxAgeMillisecs at 86,400,000 and a timestamp 2 hours old, the
                    // age is 7,200,000, which is within the limit, so the playlist is read and
                    // marked FRESH. A timestamp later than now gives a negative age and counts as
                    // STALE.
                    ageMillisecs = thisRunMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                        (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        /* The playlist is older than the maximum age.
                        */
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        /* The playlist is within the maximum age.
                        */
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        /* Let the audio service know that the playlist has been loaded. */
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        /* Save the supplied playlist to the file pointed to by
        parameter fileName.*/
        boolean success = false;
        // Every path through this method ends in either SAVED or ERROR_SAVING, each sent with its
        // matching broadcast.
        if (playlist != null && fileName != null &&
            !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);
            // A loader that wraps the playlist does the writing. Keeping it in the field lets a
            // cancel from onStartCommand reach it, while onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    success = true;
                    // setStatus will be called below at if (success) {
		} catch (IOException e) {
                    e.printStackTrace();
                    // setStatus will be called below because success is false.
		}
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set before persisting, so broadcasts sent right after carry the same status
     * that readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF_KEY, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        /* Save the playlist status in shared preferences. */
        SharedPreferences prefs = getSharedPreferences(
            STATUS_PREF,
            Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously on the calling thread, so a readStatus made right
                // after sees the new value.
                ed.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error uses this one action, so receivers tell failures apart by the status name;
        // the filename and id are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
