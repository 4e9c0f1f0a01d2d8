/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, while cancel requests act from the main thread. Each request records a PlaylistStatus
 * through setStatus, which keeps it in a volatile field and commits it to private
 * SharedPreferences, so the static getStatus helpers can read progress from any ContextWrapper. A
 * load reads a file through Playlist.PlaylistLoader and, when it is fresh enough, keeps it as the
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources and may then save it, and a save writes currentPlaylist to a file.
 * Outcomes go out as local broadcasts that carry the filename, the playlist id or the status name.
 */
package com.mivorio.dev430593.app578365;

import android.app.AlarmManager;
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
 * Saves, loads, and expands a playlist in the background.
 */
public class Podcast19618_PlaylistManager extends IntentService {
  /**
   * Serves as the SharedPreferences file name and as the prefix of every action and broadcast
   * name; the extras use a separate prefix, so they do not begin with getPrefix().
   */
  public static final String PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager";
  
  public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
  public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
  public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
  public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
  
  public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
  /**
   * The status is stored as the enum name() and read back with valueOf, so renaming a
   * PlaylistStatus constant makes a previously stored value throw IllegalArgumentException in
   * getStatus.
   */
  public static final String STATUS_KEY = "STATUS";
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both sides read and change these fields; playlistFile holds the
   * loader for a load or a save, whichever ran last.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  
  // Keep a reference to the current Playlist for this Application.
  private static Playlist currentPlaylist;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Podcast19618_PlaylistManager() {
    super("Podcast19618_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
   * extra falls back to AlarmManager.INTERVAL_DAY in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String audioFile) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19618_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, audioFile);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the loader neither failed nor was cancelled and the age test
   * passes, in which case it also marks FRESH and hands the playlist to AudioService. For example,
   * with maxAgeMilliSecs 86,400,000 and a file timestamp 90,000,000 ms before now, the age is too
   * large, so the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String audioFile, long maxAgeMilliSecs) {
    Playlist playlist = null;
    PlaylistStatus loadStatus;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // The time is taken before load runs, so time spent loading does not add to the file's
        // age.
        long now = System.currentTimeMillis();
        playlistFile.load(Podcast19618_PlaylistManager.this, audioFile);
        if (! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {
          long age = now - playlistFile.timestamp;
          // if the maxAgeMilliSecs is zero or less then always load the old file,
          // otherwise make sure it is younger than maxAgeMilliSecs
          if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
            playlist = playlistFile.readPlaylist(Podcast19618_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Cancelled opens return null without setting a status here, so the status stays
        // LOADING.
        return playlist;
      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException one, since FileNotFoundException is a
        // subclass and would otherwise never be reached.
        loadStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        loadStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only reached after an exception, so the returned playlist is null.
      setStatus(loadStatus);
    }
    return playlist;
  }

  /**
   * Reads the last stored status of the Playlist manager from the shared preferences.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    // Returns UNKNOWN when no status was ever committed; because it reads preferences rather than
    // the instance field, it reflects the last status even after the service has stopped.
    PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
      if (prefs.contains(STATUS_KEY))
        loadStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    
    return loadStatus;
  }

  /**
   * Adds the dot that separates PREFS_NAME from the action and broadcast suffixes.
   */
  public static String getPrefix() {
    return PREFS_NAME + ".";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the write and falls through to ERROR_SAVING
   * and an error broadcast, as does an IOException; only a successful save returns early with
   * SAVED and the saved broadcast.
   */
  private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
    PlaylistStatus saveStatus;
    
    if (playlistToSave != null && playlistFilename != null && ! "".equals(playlistFilename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing playlistFile here lets onStartCommand reach the saving loader, while onDestroy
      // leaves it alone because the status is SAVING.
      playlistFile = new Playlist.PlaylistLoader(playlistToSave);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, playlistFilename);;
          saveStatus = PlaylistStatus.SAVED;
          setStatus(saveStatus);
          broadcastPlaylistSaved(playlistFilename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
        
      }
    }
    
    // We only get here if there was a problem.
    saveStatus = PlaylistStatus.ERROR_SAVING;
    setStatus(saveStatus);
    broadcastError(playlistFilename, null);
    
  }

  /**
   * commit() writes synchronously, so a getStatus call made right after this sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(STATUS_KEY, newStatus);
  }

  private void broadcastPlaylistSaved(String playlistFilename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the status field, so callers set the error status first; the kind of error travels in
   * EXTRA_STATUS, and null filename or id extras are simply left out.
   */
  private void broadcastError(String playlistFilename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFilename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the committed status, so they answer correctly from activities that hold no
   * reference to the service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is handled, so the broadcast helpers can rely on
    // broadcastManager being set.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
	@Override
	public void onDestroy() {
	  // The loader is only marked CANCELLED when no save is under way, so destroying the service
	  // does not cut a save short; a pending or running expander is always cancelled.
	  if (this.status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
	    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
	    playlistExpander.cancel();
	  super.onDestroy();
	}

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
        // ignore any previous value of status and set it to LOADING
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the file is accepted only if it is at most one day (86,400,000 ms)
        // old.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
        Playlist playlist = null;
        if (filename != null && ! "".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Checked after loading: the cancel flag, a loader marked CANCELLED, or a cancelled
        // expander left from an earlier expand all turn the result into CANCELLED_LOADING,
        // overriding whatever loadPlaylist set.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // currentPlaylist is set before the broadcast, so receivers that call getCurrentPlaylist
        // see the new playlist.
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          
        } else {
          // The status extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
          // ERROR_LOADING, so receivers can tell a stale file from a missing one.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expanding needs a playlist set by an earlier load or setCurrentPlaylist; with none, the
        // request ends as ERROR_EXPANDING with neither filename nor id in the broadcast.
        Playlist parent = getCurrentPlaylist();
        String playlistId;
        Playlist playlist = null;
        String filename;
        boolean saveAfterExpanding;
        
        if (parent != null) {
          playlistId = parent.id;
          // All four array ids must be supplied by the caller; the default 0 names no resource.
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off, while a null filename leaves it on and
          // savePlaylist then reports ERROR_SAVING.
          saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // The cancel flag is checked before any resources are read, so a cancel that arrived
          // earlier skips the build entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, parent.id);
            return;
          } else if (parent != null) {
            ContextWrapper contextWrapper = this;
            if (contextWrapper != null) {
              Resources resources = contextWrapper.getResources();
              if (resources != null) {
                playlistExpander = new Playlist.PlaylistBuilder(parent.id, parent.name);
                if (playlistExpander != null) {
                  String[] files = resources.getStringArray(filesId);
                  String[] titles = resources.getStringArray(titlesId);
                  String[] descriptions = resources.getStringArray(descriptionsId);
                  String[] trackTypes = resources.getStringArray(trackTypesId);
                  // The expanded playlist takes the parent's id, name, title, author, description
                  // and image, so it replaces the parent under the same id.
                  playlistExpander.title = parent.title;
                  playlistExpander.author = parent.author;
                  playlistExpander.description = parent.description;
                  playlistExpander.imageUrl = parent.imageUrl;
                  playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // A builder cancelled from onStartCommand or onDestroy wins over any playlist it may
          // still have returned.
          if ((playlistExpander != null && playlistExpander.isCancelled())) {
            // been cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            // EXPANDED is set before the optional save, which then moves the status on to SAVING
            // and SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist here.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Later save and expand requests work from this expanded playlist rather than the
              // one that was loaded.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
            
          } else {
            // Expanded playlist is null
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // parent is null
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at this point, which may be the result of an
        // earlier expand.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }

  }
  
  /**
   * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent, so
   * a cancel takes effect while earlier work is still running. The cancel intent itself still
   * reaches onHandleIntent, which does nothing with it, and stopSelf leads to onDestroy cancelling
   * any pending or running work.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_CANCEL.equals(action)) {
        // We may have several outstanding calls to start this Service
        // so set a flag to ensure that onHandleIntent does not do any more work. 
        if (! cancelled)
          cancelled = true;
        if (playlistFile != null)
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
