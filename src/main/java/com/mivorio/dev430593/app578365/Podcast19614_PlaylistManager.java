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
 * Runs load, expand and save requests one at a time on a worker thread. Progress is kept both in a
 * field and in private SharedPreferences under "STATUS", so other components can read it through
 * getStatus() without binding to the service.
 */
public class Podcast19614_PlaylistManager extends IntentService
{
	private static final String PREFIX_ACTION =
		"com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.";
	
	private static final String PREFS_KEY =
		"com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager";
	private static final String ACTION_LOAD =
		PREFIX_ACTION + "action.LOAD";
	private static final String ACTION_EXPAND =
		PREFIX_ACTION + "action.EXPAND";
	private static final String ACTION_SAVE =
		PREFIX_ACTION + "action.SAVE";
	private static final String ACTION_CANCEL =
		PREFIX_ACTION + "action.CANCEL";
	// In case caller doesn't specify a maximum age for the saved playlist
	private static final long DEFAULT_MAX_AGE_MILLISECS =
		1000 * 60 * 60 * 24; // one day

	private static final String PREFIX_BROADCAST =
		PREFIX_ACTION + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED =
		PREFIX_BROADCAST + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PREFIX_BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		PREFIX_BROADCAST + "ERROR";

	// Extras
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev430593.app578365.PlaylistManager.";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;


	public Podcast19614_PlaylistManager()
	{
		super("Podcast19614_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Podcast19614_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept a saved file of any age. The one-day default
		// applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // createLoadIntent()


	/**
	 * Load a playlist file,
	 * parse it,
	 * and return the Playlist object if successful.
	 * Save status of operation
	 * so caller knows status whether or not we were able to complete successfully or not.
	 * <p>
	 * If the cache file is too old, to out of date, return null.
	 * @param filename The playlist file name.
	 * @param highestAgeToAcceptMillis The oldest cache file to accept.
	 * Do not return a Playlist, return null, if the older is older than this.
	 * Zero or less accepts a file of any age.
	 * @return A playlist that corresponds to the contents of the cache file.
	 * Null if things go wrong or the cache file is out of date.
	 */
	private Playlist loadPlaylist(String filename, long highestAgeToAcceptMillis)
	{
		Playlist playlist = null;
		Playlist.PlaylistLoader tasker = new Playlist.PlaylistLoader();
		// The loader is held in a field so that onStartCommand() and onDestroy() can mark it
		// cancelled from another thread while load() runs.
		this.loader = tasker;
		if (loader != null)
		{
			PlaylistStatus failStatus;

			try
			{
				long requestedLoadTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// Be sure that we were able to load the playlist.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Don't use the file if it's too old.
					long ageInMillis = requestedLoadTimeMillis - this.loader.timestamp;
					// A negative age means the file's saved time is later than now, for example
					// after a clock change. It is treated as stale rather than trusted. With the
					// one-day default, a file saved 25 hours ago (90,000,000 ms > 86,400,000 ms)
					// is rejected.
					if (highestAgeToAcceptMillis > 0 &&
						(ageInMillis < 0 || ageInMillis > highestAgeToAcceptMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = this.loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
						: PlaylistStatus.ERROR_LOADING);
				}
				// On a cancelled or failed load this returns null after setting the matching status.
				return playlist;
			}
			catch (FileNotFoundException fnfe)
			{
				failStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failStatus);
		}

		return playlist;
	} // loadPlaylist()


	/**
	 * Convenience method that allows this or other classes
	 * to determine the current status of the PlaylistManager.
	 * @param privSharedPrefsContextWrapper The caller context wrapper.
	 * @return The current PlaylistStatus saved in the SharedPreferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper privSharedPrefsContextWrapper)
	{
		final String STATUS_KEY = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;

		prefs = privSharedPrefsContextWrapper.getSharedPreferences(
			PREFS_KEY,
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	} // getStatus()


	/**
	 * Return the prefix package name for actions.
	 * These are useful for broadcasting and receiving messages.
	 * Such as: BROADCAST_*
	 * @return The action prefix.
	 */
	public static String getActionPrefix()
	{
		return PREFIX_ACTION;
	}


	/**
	 * Set the most-recently loaded or applied Playlist.
	 * @param playlist The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Save a Playlist to a file and broadcast the result.
	 * @param playlist The playlist to save.
	 * @param filename The file to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or an empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			{
				setStatus(PlaylistStatus.SAVING);

				this.loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null)
				{
					return;
				}

				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist()
	
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Status is written synchronously with commit() so that a reader in another component sees
		// it as soon as this returns.
		putStatus("STATUS", status);
	} // setStatus()

	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
			MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String expandedPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so callers must call setStatus() before broadcasting
		// an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandedPlaylistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Stop any loading or expanding that is still running,
	 * but let a save that is in progress finish.
	 */
	@Override
	public void onDestroy()
	{
		// A loader used for saving is left running so the file is not cut off half-written. An
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null &&
				(loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * <p>Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE actions.</p>
	 * @param intent The request to handle.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String action = (intent != null ? intent.getAction() : null);
		if (action == null)
		{
			return;
		}

		// Attempt to load the playlist file from local memory.
		// Broadcast the result.
		if (ACTION_LOAD.equals(action))
		{
			{
				setStatus(PlaylistStatus.LOADING);
			}

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Detect whether things were cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the shared current playlist before listeners
					// hear about it.
					currentPlaylist = playlist;
					intentLoaded.putExtra(EXTRA_FILENAME, filename);
					intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentLoaded);
				}
				return;
			}
			{
				Intent intentNotLoaded = new Intent();
				intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
				intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// NOT_FOUND, STALE or ERROR_LOADING.
				intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
				intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentNotLoaded);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action))
		{
			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion builds on the playlist from the last load, so it needs a prior successful
			// ACTION_LOAD. Otherwise it reports ERROR_EXPANDING with no id.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				String expandedPlaylistId = currentPlaylist.id;
				// The resource ids default to 0 when absent, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = false;
				// A null filename still passes this test when saving is requested. savePlaylist()
				// then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				{
					savePlaylist = true;
				}

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
							currentPlaylist.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(typesId);
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.title = currentPlaylist.title;
							expander.category = currentPlaylist.category;
							playlist = expander.addTracks(files, titles, descriptions,
								types).build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Let the audio service know the playlist was expanded.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent intentExpanded = new Intent();
						intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static current playlist. The local
						// variable of the same name shadows it, hence the qualified name.
						Podcast19614_PlaylistManager.currentPlaylist = playlist;
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentExpanded);
					}
					if (savePlaylist)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		}

		if (ACTION_SAVE.equals(action))
		{
			// savePlaylist() sets SAVING again, so this only matters for readers between the two
			// calls.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		// Cancelling is handled in onStartCommand().
		if (ACTION_CANCEL.equals(action))
		{
		}
	} // onHandleIntent()


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Playlist is busy being expanded?
	 * @param privSharedPrefsContextWrapper The caller context wrapper.
	 * @return True if busy expanding. False, otherwise.
	 */
	static boolean isExpanding(ContextWrapper privSharedPrefsContextWrapper)
	{
		return (getStatus(privSharedPrefsContextWrapper) == PlaylistStatus.EXPANDING);
	} // isExpanding()


	/**
	 * Playlist is busy being loaded?
	 * @param privSharedPrefsContextWrapper The caller context wrapper.
	 * @return True if busy loading. False, otherwise.
	 */
	static boolean isLoading(ContextWrapper privSharedPrefsContextWrapper)
	{
		PlaylistStatus status = getStatus(privSharedPrefsContextWrapper);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	} // isLoading()


	/*
	 * Playlist is busy being saved?
	 * @param privSharedPrefsContextWrapper The caller context wrapper.
	 * @return True if busy saving. False, otherwise.
	 */
	static boolean isSaving(ContextWrapper privSharedPrefsContextWrapper)
	{
		PlaylistStatus status = getStatus(privSharedPrefsContextWrapper);
		// EXPANDING counts as saving as well, since expansion may end in a save.
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	} // isSaving()


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = (intent != null ? intent.getAction() : null);

		// This runs on the main thread before the intent is queued, so a cancel can reach a task
		// already running in onHandleIntent().
		if (intent != null && ACTION_CANCEL.equals(action))
		{
			cancelled = true;

			if (loader != null && status != PlaylistStatus.SAVING)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				this.expander.cancel();
			}
			// After stopSelf(), onDestroy() cancels the remaining work, except a save in progress.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
