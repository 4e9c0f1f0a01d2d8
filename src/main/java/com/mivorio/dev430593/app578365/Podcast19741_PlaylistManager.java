/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the current playlist in a static field, and reports each outcome through local broadcasts.
 * LOAD reads a file into currentPlaylist, EXPAND rebuilds currentPlaylist with tracks from string
 * array resources and may then save it, and SAVE writes currentPlaylist to a file, so EXPAND and
 * SAVE need a playlist loaded or set first. Each setStatus call writes the status both to a field
 * and to shared preferences, which lets the static status queries read progress from any context.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the loader and builder
 * that the worker thread is using.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast19741_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers; LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Set in onCreate; every broadcast goes through it, so none can be sent before onCreate has
     * run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL in onStartCommand; nothing in this class resets it, so afterwards every LOAD
     * in the same instance reports CANCELLED_LOADING and every EXPAND stops early.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the latest EXPAND; it stays set afterwards, so a later LOAD also treats its
     * cancelled state as a cancel.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Podcast19741_PlaylistManager() {
        // The name is handed to IntentService for its worker thread; status starts as UNKNOWN only
        // in memory, because nothing is stored until setStatus runs.
        super("Podcast19741_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for this service; the max age of 0 turns off the staleness check in
     * loadPlaylist, whereas a LOAD intent without that extra gets a limit of one day.
     */
    static Intent createLoadIntent(Context context, String uri) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.action.LOAD", null, context, Podcast19741_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", uri);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is young
     * enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load runs, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled()) && !(playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any age; otherwise a negative age or one
                    // above the limit is stale. For example, a timestamp two days old gives an age
                    // of 172,800,000 ms, which is over a one-day limit of 86,400,000, so STALE is
                    // set and null is returned.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    // A cancelled load sets no status here; onHandleIntent sees the cancel and
                    // sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fNFE) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the status last stored by setStatus from shared preferences, so it works from any
     * context without a service instance, and gives UNKNOWN when nothing is stored. A stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus returnValue;

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        returnValue = result;

        return returnValue;
    }

    /**
     * The LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions all begin with this
     * string; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and reports by broadcast. Success gives SAVED and
     * PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException from save gives
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved;

        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader from any earlier load, so a later CANCEL or onDestroy acts on
            // this save loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException io) {
                    saved = false;
                    io.printStackTrace();
                }
            } else {
                return;
            }
        }
        // The error status is set before broadcastError because that method reports whatever the
        // current status is.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step, so the static queries and the broadcasts see
     * the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same preferences file and key that readStatus reads.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                //commit will store values immediately
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status together with whichever of filename and playlistId are non-null,
     * so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only while the stored status is EXPANDING; because it reads preferences, it reflects
     * the last setStatus made by a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final boolean expanding;

        PlaylistStatus status = readStatus(contextWrapper);
        expanding = (PlaylistStatus.EXPANDING == status);

        return expanding;
    }

    /**
     * Like isExpanding, but also true while the stored status is LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final boolean loadingOrExpanding;
        PlaylistStatus status = readStatus(contextWrapper);
        loadingOrExpanding = ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));

        return loadingOrExpanding;
    }

    /**
     * Like isExpanding, but also true while the stored status is SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final boolean savingOrExpanding;
        PlaylistStatus status = readStatus(contextWrapper);
        savingOrExpanding = ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // When the service is destroyed, a save in progress is left to finish and only a pending
        // or running load is marked cancelled. A CANCEL in onStartCommand, by contrast, flags the
        // loader whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An unfinished expansion is cancelled whatever the status.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Asynchronously handles different actions for a service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; a null intent or an
        // unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                //86,400,000 ms = 1 day
                long maxAge = intent.getLongExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel checks come before the null check, so a CANCEL that arrives after
                    // the file was read still reports CANCELLED_LOADING; the expander may be left
                    // over from an earlier EXPAND.
                    if (cancelled ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra tells listeners why nothing was loaded, e.g. STALE,
                        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", this.status.name());
                        resultIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can read
                            // it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
                            resultIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from the last LOAD, expansion or
                // setCurrentPlaylist; if there is none, it fails with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    final boolean saveAfterExpanding;
                    // Each id defaults to 0 when its extra is missing; all four are looked up as
                    // string array resources.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a missing one does not, so with the
                    // flag set savePlaylist gets null and reports ERROR_SAVING.
                    saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    boolean expanded = false;
                    if (cancelled) {
                        //already set status to expanding before come in, now setting to cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;

                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts with the id and name of the current playlist and
                            // then copies its description, author, image URL and category, so only
                            // the tracks come from resources.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            expanded = (playlistExpander != null);
                            if (expanded) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] types = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.category = playlistToExpand.category;
                                expandedPlaylist = playlistExpander.addTracks(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }
                    // The builder may have been cancelled from onStartCommand while build ran, and
                    // that cancel takes precedence over a built result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // EXPANDED is stored before the optional save, which then moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, as does currentPlaylist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on currentPlaylist holds the expanded playlist, so a
                                // later SAVE or EXPAND uses it.
                                currentPlaylist = expandedPlaylist;
                                resultIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here even when savePlaylist then rejects a null playlist or
                // filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    // Cancel requests are handled immediately instead of being queued.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
        // builder in use by the worker thread at once; the volatile fields make these writes
        // visible to that thread.
        if (intent != null) {
            if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // super.onStartCommand still receives the CANCEL intent, and onHandleIntent does
                // nothing for that action.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
