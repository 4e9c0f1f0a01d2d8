/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling queued
 * requests one at a time and reporting each outcome through local broadcasts. Each step also
 * writes a status name to private SharedPreferences, so the static helpers can query progress from
 * any context. onHandleIntent dispatches on the action suffix: LOAD reads a file through
 * PlaylistLoader, EXPAND builds a new playlist from the loaded one plus four string-array
 * resources, and SAVE writes the loaded playlist. The last successful result lives in a static
 * field shared by every instance. CANCEL is intercepted on the main thread in onStartCommand,
 * which flags and cancels the active loader or builder so the running handler sees it when its
 * work returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast30481_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is set on a successful LOAD or EXPAND or
     * through setLoadedPlaylist, and it is the source that EXPAND and SAVE read.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written to preferences; the broadcasts read their STATUS
     * extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request on the main thread and polled by onHandleIntent after a load
     * finishes or before an expansion starts.
     */
    private volatile boolean cancelled;

    public Podcast30481_PlaylistManager() {
        super("Podcast30481_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the age
     * is above 0. A LOAD intent without this extra gets the 86400000 ms (24 × 60 × 60 × 1000, one
     * day) default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast30481_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise
     * returns null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist result = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load runs. Example: with maxAge 86400000 and a
                // timestamp 90000000 ms before now, the age exceeds the limit and the result is
                // STALE. A negative age, meaning a timestamp in the future, counts as stale too.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled load sets no status here and stays LOADING; onHandleIntent detects
                // the cancellation afterwards.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (playlistLoader.hasFailed()) {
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
        return result;
    }

    /**
     * Reads the persisted status, so callers get the service's last recorded state even when no
     * instance is running; returns UNKNOWN if nothing was ever written. valueOf throws if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot; saveStatus
        // derives the same name, and the two must match.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and falls through to
     * ERROR_SAVING with an error broadcast, as an IOException does. Only success returns early,
     * after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Writes both the field and the preferences, so this instance's broadcasts and other contexts'
     * readStatus calls agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra lets receivers tell apart the error kinds that share this one action; the
     * file name and playlist id are attached only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. onCreate runs before any onHandleIntent call,
        // so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not abandon a
        // write. A load that is still pending or running is marked cancelled, and a busy builder
        // is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is recorded before the file name is checked, so a missing name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist result = null;
                if ((fileName != null) && (!"".equals(fileName))) {
                    result = loadPlaylist(fileName, maxAgeMilliSecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Cancellation takes precedence: even a playlist that loaded successfully is
                // discarded and reported as CANCELLED_LOADING.
                if ((cancelled) ||
                        ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                        ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (result != null) {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on this success path, so failed or
                        // cancelled loads keep the previous one.
                        loadedPlaylist = result;
                        broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID",
                                result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Sent when nothing was loaded and nothing was cancelled. The STATUS extra
                    // carries whatever loadPlaylist left, for example STALE or NOT_FOUND.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared field, so every later step works on the same base
                // playlist.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                    // Saving needs both the boolean extra and a file name other than the empty
                    // string. A null name passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(
                            "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist result = null;
                    // Checked before any resources are read, so a CANCEL that arrived while this
                    // request waited in the queue skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder reuses the base id and name, so the expanded playlist
                            // keeps the base playlist's identity and the broadcast's PLAYLIST_ID
                            // matches the one loaded earlier.
                            this.playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id,
                                    basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder expander = this.playlistExpander;
                                expander.author = basePlaylist.author;
                                expander.title = basePlaylist.title;
                                // The base playlist's author, title, description and image are
                                // carried over unchanged.
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                // The four string arrays go to addTracks together, and build()
                                // produces the expanded playlist.
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during the build wins over any result it produced.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE, or the save just
                            // below, writes the expanded version.
                            loadedPlaylist = result;
                            broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID",
                                    result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again only when its inputs pass its checks; this early
                // write makes SAVING visible even when they fail.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
     * waiting behind the running request. The intent is still passed to super, which queues it,
     * and onHandleIntent later treats it as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
