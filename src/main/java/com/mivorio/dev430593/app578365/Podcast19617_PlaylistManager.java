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
 * An {@link IntentService} subclass for loading, expanding and saving a {@link Playlist}.
 */
public class Podcast19617_PlaylistManager extends IntentService {
    /**
     * Delivers every result broadcast within this process only; it is set in onCreate, so it must
     * not be used before the service is created.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrored to shared preferences by setStatus so other components can read it through the
     * static status helpers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save; onStartCommand and onDestroy reach into it from the main
     * thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Shared across service instances: LOAD and EXPAND results are stored here, and EXPAND and
     * SAVE read their input from it.
     */
    private static Playlist currentPlaylist;
    
    public Podcast19617_PlaylistManager() {
        super("Podcast19617_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Don't cancel saving, though.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending()
                || loader.isRunning())) {
            // Only a load is cancelled here; a save in progress is left to finish so the file is
            // not cut short.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so no status change and no broadcast happen for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                // When the extra is absent, a playlist older than one day (86400000 ms) counts as
                // stale; a value of zero or less turns the check off.
                final long playlistMaxAge = intent.getLongExtra(
                        "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, playlistMaxAge);
                // Any cancellation, whether by flag, loader or builder, wins over a loaded
                // playlist, so no LOADED broadcast follows a cancel.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loadedPlaylist != null) {
                    // Tell anyone who cares that
                    // we've fetched a name and id.
                    final Intent i = getLoadPlaylistBroadcast(loadedPlaylist, filename);
                    // Building this broadcast also stores the playlist as currentPlaylist.
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    // Tell anyone who cares that
                    // we weren't able to load the playlist.
                    final Intent i = getPlaylistNotLoadedBroadcast(filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever an earlier LOAD or setCurrentPlaylist left in
                // currentPlaylist, taken once so a concurrent change does not affect this run.
                final Playlist definition = currentPlaylist;
                if (definition == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = definition.id;
                String saveFilename = null;
                boolean saveAfterExpanding = false;
                // A missing resource id stays 0, and getStringArray would then throw rather than
                // return an empty array.
                final int sectionsListResId = intent.getIntExtra(
                        "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesListResId = intent.getIntExtra(
                        "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsListResId = intent.getIntExtra(
                        "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesListResId = intent.getIntExtra(
                        "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String playlistFilename = intent
                        .getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so saveFilename may be null; savePlaylist then
                // reports ERROR_SAVING instead of failing.
                if (!"".equals(playlistFilename)) {
                    saveFilename = playlistFilename;
                    saveAfterExpanding = intent
                            .getBooleanExtra(
                                    "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                }
                Playlist updatedPlaylist = null;
                // This only notices a cancel that arrived before expansion began; a cancel during
                // build is seen through builder.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (definition != null) {
                    final Resources r = getResources();
                    if (r != null) {
                        builder = new Playlist.PlaylistBuilder(definition.id, definition.name);
                        if (builder != null) {
                            final String[] sections = r.getStringArray(sectionsListResId);
                            final String[] titles = r.getStringArray(titlesListResId);
                            final String[] descriptions = r.getStringArray(descriptionsListResId);
                            final String[] trackTypes = r.getStringArray(trackTypesListResId);
                            builder.description = definition.description;
                            builder.author = definition.author;
                            builder.imageUrl = definition.imageUrl;
                            builder.link = definition.link;
                            // The four arrays are passed in this order: sections, titles,
                            // descriptions, track types.
                            updatedPlaylist = builder.addTracks(sections, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The builder field may still hold a cancelled builder from an earlier run if this
                // run built none.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (updatedPlaylist != null) {
                    // Tell anyone who cares that
                    // we've constructed a new playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service, listeners and currentPlaylist receive the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(updatedPlaylist);
                    final Intent i = getExpandPlaylistBroadcast(updatedPlaylist, saveFilename);
                    broadcastManager.sendBroadcast(i);
                    // The EXPANDED broadcast goes out before the save, so listeners may act before
                    // the file has been written.
                    if (saveAfterExpanding) {
                        // Ok, now let's save the updated playlist.
                        savePlaylist(updatedPlaylist, saveFilename);
                    }
                }
                else {
                    // Tell anyone who cares that
                    // we've failed to construct a new playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when the intent is handled; a null playlist
                // ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent
                        .getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Saves the specified playlist to the specified playlist serialization file.
     * 
     * @param playlist the playlist to save
     * @param filename the file to save it to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename is refused before a loader is created, so the previous loader
        // field stays untouched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader lets onDestroy see it; because the status is SAVING, onDestroy will
        // not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // Only IOException is caught; any other exception thrown from save leaves the
                // status at SAVING.
                loader.save(Podcast19617_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Loads a playlist from the underlying serialization file.
     * 
     * @param filename the filename of the playlist serialization file
     * @return the loaded playlist, or null if it is missing, stale or could not be read
     */
    private Playlist loadPlaylist(final String filename, final long playlistMaxAge) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so slow I/O is not counted toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null, a failed one with ERROR_LOADING, so the
                // caller sends NOT_LOADED or a cancel error.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
                final long fileTime = loader.timestamp;
                final long diff = now - fileTime;
                // A negative difference means a file time in the future, which is also treated as
                // stale. For example, with a maxAge of 86400000 a file written 25 hours ago gives
                // a diff of 90000000 and is rejected.
                if (playlistMaxAge > 0 && (diff < 0 || diff > playlistMaxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                loadedPlaylist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is given the playlist before the LOADED broadcast is sent.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * Broadcasts an error notification carrying the current status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The status is read once so the extra matches the value at the moment of sending, even if
        // another thread changes it.
        final PlaylistStatus s = status;
        final Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the enum name and can map it back with PlaylistStatus.valueOf.
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", s.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Sets the playlist manager's status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The value is written both to memory and to preferences, so it persists across service
        // instances and process restarts.
        saveStatus("STATUS", status);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs only after
            // earlier queued work finishes, which would be too late to interrupt it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The service stops once the cancel has been applied, and the CANCEL intent is
                // still queued for onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Reads the last status saved to the service's preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper base) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = base.getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final String key = "STATUS";
            if (prefs.contains(key)) {
                // valueOf throws if the stored string is not a current enum name, for example
                // after a constant has been renamed.
                foundStatus = PlaylistStatus.valueOf(prefs.getString(key,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return foundStatus;
    }
    
    /**
     * @return the prefix of this service's names, ending with a dot
     */
    static public String getPrefix() {
        return PREFIX + ".";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper base) {
        return getStatus(base) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper base) {
        final PlaylistStatus s = getStatus(base);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper base) {
        final PlaylistStatus s = getStatus(base);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }
    
    /**
     * Saves a {@link PlaylistStatus} to the service's preferences.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                final String value = status.name();
                edit.putString(key, value);
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                edit.commit();
            }
        }
    }
    
    Intent getLoadPlaylistBroadcast(final Playlist playlist, final String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This getter has a side effect: it also replaces the shared currentPlaylist.
        currentPlaylist = playlist;
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        return i;
    }
    
    Intent getPlaylistNotLoadedBroadcast(final String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        return i;
    }
    
    private Intent getExpandPlaylistBroadcast(Playlist playlist, String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the shared definition, so a later EXPAND builds from this
        // result. The filename parameter is not put into the intent.
        currentPlaylist = playlist;
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        return i;
    }
    
    /**
     * @param filename the filename of the playlist serialization file we just
     *            saved
     */
    private void broadcastSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * To be used with the local broadcast manager when a playlist has been successfully
     * loaded.
     */
    static public final String ACTION_BROADCAST_LOADED = "com.mivorio.dev430593.app578365."
            + "Podcast19617.PlaylistManager" + ".broadcast." + "PLAYLIST_LOADED";
    
    /**
     * To be used with the local broadcast manager when a playlist could not be loaded.
     */
    static public final String ACTION_BROADCAST_NOT_LOADED = "com.mivorio.dev430593.app578365."
            + "Podcast19617.PlaylistManager" + ".broadcast." + "PLAYLIST_NOT_LOADED";
    
    /**
     * To be used with the local broadcast manager when loading, expanding or saving
     * failed or was cancelled.
     */
    static public final String ACTION_BROADCAST_ERROR = "com.mivorio.dev430593.app578365."
            + "Podcast19617.PlaylistManager" + ".broadcast." + "ERROR";
    
    /**
     * To be used with the local broadcast manager when a playlist has been successfully
     * expanded.
     */
    static public final String ACTION_BROADCAST_EXPANDED = "com.mivorio.dev430593.app578365."
            + "Podcast19617.PlaylistManager" + ".broadcast." + "PLAYLIST_EXPANDED";
    
    /**
     * To be used with the local broadcast manager when a playlist has been saved.
     */
    static public final String ACTION_BROADCAST_SAVED = "com.mivorio.dev430593.app578365."
            + "Podcast19617.PlaylistManager" + ".broadcast." + "PLAYLIST_SAVED";
    
    /**
     * {@link Intent} action to load a playlist from its serialization file.
     */
    static private final String ACTION_LOAD = "com.mivorio.dev430593.app578365.Podcast19617"
            + ".PlaylistManager.action.LOAD";
    
    /**
     * {@link Intent} action to save a playlist to its serialization file.
     */
    static private final String ACTION_SAVE = "com.mivorio.dev430593.app578365.Podcast19617"
            + ".PlaylistManager.action.SAVE";
    
    /**
     * {@link Intent} action to expand the current playlist from resource arrays.
     */
    static private final String ACTION_EXPAND = "com.mivorio.dev430593.app578365.Podcast19617"
            + ".PlaylistManager.action.EXPAND";
    
    /**
     * {@link Intent} action to cancel playlist co-ordination (e.g. loading) and stop the
     * service.
     */
    static private final String ACTION_CANCEL = "com.mivorio.dev430593.app578365.Podcast19617"
            + ".PlaylistManager.action.CANCEL";
    
    /**
     * The name of the preferences used to persist playlist manager values.
     */
    static private final String PREFIX = "com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager";
    
    /**
     * Creates an {@link Intent} to send to the {@link Podcast19617_PlaylistManager} to
     * load a particular playlist.
     *
     * @param context application context
     * @param playlistDefinitionFilename the filename containing the playlist
     *            to load
     * @return an intent for use with
     *         {@link Context#startService(android.content.Intent)} method
     */
    static Intent newLoadIntent(final Context context,
            final String playlistDefinitionFilename) {
        final Intent i = new Intent(ACTION_LOAD, null, context,
                Podcast19617_PlaylistManager.class);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                playlistDefinitionFilename);
        // A max age of zero turns off the staleness check when loading.
        final long playlistMaxAge = 0L;
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                playlistMaxAge);
        return i;
    }
}
