/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action. A load reads a file through a Playlist.PlaylistLoader and may reject it as stale.
 * An expand builds a fuller Playlist from string-array resources named in the intent, and a save
 * writes the current playlist out. Each status change is kept in a field and in private
 * SharedPreferences, which other components poll through the static readStatus helpers. The static
 * loadedPlaylist is shared with callers and read by expand and save, so a load or
 * setCurrentPlaylist has to come first.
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

public class Podcast23009_PlaylistManager
extends IntentService
{
	/**
	 * setStatus stores the status name under this file and key, and readStatus reads the same pair
	 * back.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Both are volatile because onStartCommand and onDestroy cancel them on the main thread while
	 * onHandleIntent uses them on the worker thread; playlistFile also holds the saver during a
	 * save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError and broadcastPlaylistNotLoaded copy this into EXTRA_STATUS, so it must be set
	 * before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This flag is set only in onStartCommand and is not cleared in this class, so once a cancel
	 * arrives, every later load or expand handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * It is static, so it lives beyond one service instance. It is set by setCurrentPlaylist and
	 * by the loaded and expanded broadcast helpers, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;


	public Podcast23009_PlaylistManager()
	{
		super("Podcast23009_PlaylistManager");
	}

	/**
	 * The max age of 0 replaces the one-day default that onHandleIntent applies when the extra is
	 * missing.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Podcast23009_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // A max age of 0 skips the staleness check
		return intent;
	}

	// Load the playlist from the named file; returns null if it is stale,
	// cancelled or could not be loaded
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null)
		{
			try
			{
				// Note the current time to work out the age of the playlist file
				long then = System.currentTimeMillis();
				// The loader reports cancellation and failure through its own state rather than by
				// throwing, so both are checked before its data is used; a cancelled load returns
				// null without changing the status, leaving onHandleIntent to report it.
				playlistFile.load(this, filename);
				if(playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					if(playlistFile.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// then is taken before the load. Example: with maxAgeMillis 86,400,000, then
				// 1,000,000,000 and timestamp 900,000,000, delta is 100,000,000, which is over the
				// limit, so the result is STALE. A timestamp later than then gives a negative
				// delta and is also STALE.
				long delta = then - playlistFile.timestamp;
				if(maxAgeMillis > 0L && (delta < 0 || delta > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// The playlist is fresh enough to be used
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent's cancel check, so it
				// receives it even when the request is then reported as cancelled.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException fnfe)
			{
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/////////////////////////////////////////////////////////////////////////////
	//  Static Helper Methods
	/////////////////////////////////////////////////////////////////////////////

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// The result falls back to UNKNOWN when nothing is stored yet. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			PREFS_FILE, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS))
		{
			readStatus = PlaylistStatus.valueOf(preferences.getString(
				PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	/**
	 * The static action and broadcast name fields above call this during class initialization.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	// Save the playlist to the named file
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input ends as ERROR_SAVING with an error broadcast, the same outcome as a
		// failed write.
		if(playlist == null || filename == null || "".equals(filename))
		{
			// Bad filename or playlist
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save reuses the playlistFile field, which is why onDestroy leaves it alone while the
		// status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if(playlistFile == null)
			return;
		try
		{
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}

		// This is reached only after save threw IOException, because the success path returns
		// earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference hold the same
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatusPreference(PREF_STATUS, newStatus);
	}

	private void saveStatusPreference(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE, 
			Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the caller's next
				// step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or playlistId is left out of the intent; the status extra is always
	 * included.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	// Make the loaded playlist the current one and broadcast that it was
	// loaded successfully
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// loadedPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees
		// this playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	// Make the expanded playlist the current one and broadcast that it was
	// expanded successfully
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast the fact that we have saved a playlist successfully
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast the fact that we have not loaded a playlist successfully
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These checks read the stored preference rather than the field, so they need only a
	 * ContextWrapper and no service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING || 
			readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING || 
			readStatus == PlaylistStatus.EXPANDING;
	}

	/////////////////////////////////////////////////////////////////////////////
	//  Service Overrides
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, since playlistFile then holds the saver. Otherwise
		// a running or pending loader is marked CANCELLED directly through its state field.
		if(status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isRunning() || playlistFile.isPending()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			// An action matching none of the constants does nothing.
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// The playlist loading part of the processing
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit defaults to one day; createLoadIntent passes 0
				// to turn the check off.
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation can come from the flag or from either worker object, so all three
				// are checked, and a cancel wins over any result, even a loaded playlist.
				if(cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					// At this point the task has been cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result here means stale, not found or a load error; the reason is already
				// in status and goes out in EXTRA_STATUS.
				if(playlist != null)
					broadcastPlaylistLoaded(filename, playlist);
				else
					broadcastPlaylistNotLoaded(filename);
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// The playlist expansion part of the processing
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// loadedPlaylist is read once, so the rest of the expand uses one playlist even if
				// it is replaced meanwhile.
				Playlist currentPlaylist = loadedPlaylist;
				if(currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistId = currentPlaylist.id;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag true savePlaylist is still
				// called and reports ERROR_SAVING; only an empty string turns the save off.
				final boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// We have the model of the current playlist.  We need to now retrieve
				// the arrays of data.
				else if(currentPlaylist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, 
							currentPlaylist.name);
						if(expander != null)
						{
							// Each array comes from a resource id in the intent. A missing extra
							// yields 0, which getStringArray rejects with
							// Resources.NotFoundException.
							String[] files = resources.getStringArray(intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0));
							String[] titles = resources.getStringArray(intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0));
							String[] descriptions = resources.getStringArray(
								intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
							String[] types = resources.getStringArray(intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0));

							// Preset the important values in the PlaylistBuilder instance
							expander.title = currentPlaylist.title;
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;

							// Set up the tracks and build the expanded Playlist object
							playlist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// The builder can be cancelled from the main thread while it builds, so this check
				// comes after build and overrides its result.
				if(expander != null && expander.isCancelled())
				{
					// At this point the task has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(playlist != null)
				{

					// Let the AudioService know the playlist has been expanded
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService and receivers of the broadcast both get the new expanded
					// playlist.
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null)
						broadcastPlaylistExpanded(playlist);

					// If we are supposed to save the playlist then attempt to do so
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Save the current playlist to the named file
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// This saves whatever loadedPlaylist holds at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check intent to see if it is ACTION_CANCEL
		if(intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a request that onHandleIntent is still working on. The cancel intent is
			// still passed to super, and its branch in onHandleIntent does nothing.
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// Remember to call the superclass
		return super.onStartCommand(intent, flags, startId);
	}
}
