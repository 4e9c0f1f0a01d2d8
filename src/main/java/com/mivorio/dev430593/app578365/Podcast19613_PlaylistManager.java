/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread. It
 * tracks progress as a PlaylistStatus, held in a field and also persisted under the STATUS key of
 * a private SharedPreferences file, so the static helpers can query it from any ContextWrapper.
 * The playlist in use lives in a static field: LOAD replaces it with a file's contents, and EXPAND
 * replaces it with a copy rebuilt from four string-array resources, optionally saved afterwards.
 * Each outcome goes out through LocalBroadcastManager, and failures use a single ERROR action that
 * carries the status name. CANCEL is caught in onStartCommand on the main thread, which sets a
 * volatile flag and cancels the active loader or builder so the worker's checks after each step
 * see it.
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

public class Podcast19613_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance and is what getCurrentPlaylist and
     * setCurrentPlaylist expose to the package; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED intent
     * read this field, so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile PlaylistLoader loader;
    /**
     * Stays true for the rest of this instance once CANCEL arrives; stopSelf follows, so a new
     * instance starts with it false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistBuilder expander;

    public Podcast19613_PlaylistManager() {
        super("Podcast19613_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the staleness check, unlike the one-day default that
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.action.LOAD", null,
                context, Podcast19613_PlaylistManager.class);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return (i);
    }

    /**
     * Returns the read playlist only if the load was neither cancelled nor failed and the file is
     * young enough; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND, or still
     * LOADING when cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // While the loader reports cancelled or failed, nothing is built and null is
                // returned; a failed load sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long millis = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE; a
                    // future timestamp (negative millis) is stale too; maxAge 0 always reads.
                    if (maxAge > 0 && (millis < 0 || millis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent makes it
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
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

        return (result);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true, so a null playlist, a null or empty filename, or an IOException from save
        // all end in ERROR_SAVING plus an ERROR broadcast.
        boolean failed = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);

                    failed = false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stays UNKNOWN until setStatus has written the STATUS key at least once.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return (result);
    }

    /**
     * The preferences file name followed by a dot.
     */
    public static String getKeyPrefix() {
        return ("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.");
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus ps = getStatus(wrapper);
        return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus ps = getStatus(wrapper);
        return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is marked cancelled, but not while status is SAVING,
        // so a save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                // The 86,400,000 ms (one day) default applies only when the extra is missing.
                long maxAge = intent.getLongExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so a CANCEL that arrived mid-load wins
                    // even over a playlist that was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = p;
                            i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason loadPlaylist left, such as STALE or NOT_FOUND.
                        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;
                // A snapshot, so expansion works from one playlist even if currentPlaylist changes
                // meanwhile; the result keeps orig's id and name.
                final Playlist orig = currentPlaylist;
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String origId = (orig != null) ? orig.id : null;
                final int filesResId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFilename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveExpanded = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                    return;
                } else if (orig != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        final String[] files;
                        final String[] titles;
                        final String[] descriptions;
                        final String[] types;

                        // Stored in the field before work starts so onStartCommand and onDestroy
                        // can cancel it.
                        expander = new PlaylistBuilder(orig.id, orig.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            types = resources.getStringArray(typesResId);

                            expander.description = orig.description;
                            expander.title = orig.title;
                            expander.imageUrl = orig.imageUrl;
                            expander.category = orig.category;
                            expanded = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled builder reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notified with the expanded playlist, before currentPlaylist is switched to
                    // it.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Saving after EXPANDED overwrites the persisted status with SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveExpanded) {
                        savePlaylist(expanded, saveFilename);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sets SAVING again only for valid input; with no current playlist or
                // filename it goes straight to ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent takes intents one at a time, so a
        // queued CANCEL would only be seen after the running work finished.
        if ((intent != null) && ("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // CANCEL still goes to the queue and reaches onHandleIntent, where it does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is read from the field at send time; FILENAME and PLAYLIST_ID are added only when
        // non-null.
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the file holds the new status before the caller
                // broadcasts.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus("STATUS", s);
    }
}
