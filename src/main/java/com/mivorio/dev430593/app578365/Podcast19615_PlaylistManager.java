/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step's status is kept in a volatile field
 * and also written to shared preferences, so the static helpers can answer from the preferences
 * without a service instance. The current playlist lives in a static field that the loaded and
 * expanded broadcasts set before sending, and an expand request needs that field to be non-null. A
 * cancel request is handled in onStartCommand on the main thread: it sets the flag and cancels the
 * held loader and expander, and onHandleIntent checks these before or after its work.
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

public class Podcast19615_PlaylistManager extends IntentService {
	
		/**
		 * Preference file for the persisted status; readStatus and storeStatus must use the same
		 * name and key.
		 */
		private static final String PREF_GROUP_NAME = "com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager";
		
		private static final String PREF_KEY_STATUS = "STATUS";
		
		private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.action.LOAD";
		private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.action.EXPAND";
		private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.action.CANCEL";
		
		/**
		 * Every broadcast action is the string that getActionPrefix returns, followed by
		 * "broadcast.".
		 */
		private static final String BCAST_PREFIX = "com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.";

		private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
		private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
		private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
		private static final String BCAST_PLAYLIST_ERROR = BCAST_PREFIX + "ERROR";

		private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
		private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
			
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		// Extras carrying the resource IDs of the string arrays used for expansion
		private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

		private static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
		
		/**
		 * 24 h × 3,600,000 ms = 86,400,000 ms; used only when a load intent carries no max-age
		 * extra.
		 */
		private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
		
		/**
		 * Static, so it outlives a service instance and is shared with other components through
		 * the getter and setter.
		 */
		private static Playlist loadedPlaylist;

		// These fields are volatile as they may be accessed by other threads, as well as by the IntentService worker thread
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Only ever set to true, by a cancel request in onStartCommand; load and expand requests
		 * on this instance check it.
		 */
		private volatile boolean cancelled;
		/**
		 * Replaced by every load and save and kept in a field, so onStartCommand and onDestroy can
		 * cancel the running one.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistBuilder expander;
		
		/**
		 * Set in onCreate; every broadcast method depends on it.
		 */
		private LocalBroadcastManager broadcastManager;


		public Podcast19615_PlaylistManager() {
			super("Podcast19615_PlaylistManager");
		}
		
		/**
		 * Returns UNKNOWN when the key is absent; valueOf would throw on a string that is not a
		 * constant name, and storeStatus writes only name().
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
			SharedPreferences prefs = context.getSharedPreferences(PREF_GROUP_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				if (prefs.contains(PREF_KEY_STATUS)) {
					status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
				}
			}
			return status;
		}

		public static String getActionPrefix() {
			return "com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.";
		}

		/**
		 * Each of these helpers reads the persisted status on every call, so the answer reflects
		 * the last setStatus by any service instance.
		 */
		static boolean isExpanding(ContextWrapper context) {
			return readStatus(context) == PlaylistStatus.EXPANDING;
		}
		
		static boolean isLoadingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING;
		}
		
		static boolean isSavingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return status == PlaylistStatus.SAVING ||
					status == PlaylistStatus.EXPANDING;
		}
		
		static Playlist getLoadedPlaylist() {
			return loadedPlaylist;
		}

		static void setLoadedPlaylist(Playlist playlist) {
			loadedPlaylist = playlist;
		}
		
		@Override
		public void onCreate() {
			super.onCreate();
			
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}
		
		/**
		 * A loader is cancelled by writing its state directly, and not while saving, so a save can
		 * finish; the expander is cancelled whatever the status.
		 */
		@Override
		public void onDestroy() {
			// Interrupt loading or expansion actions if service is destroyed
			// Do NOT interrupt saving
			if (status != PlaylistStatus.SAVING) {
				if (loader != null &&
						(loader.isPending() ||
						 loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
			if (expander != null &&
					(expander.isRunning() ||
					 expander.isPending())) {
			 	expander.cancel();
			}
			super.onDestroy();
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent == null) {
				return;
			}
			
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted before validation, so an empty or null filename moves
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0, as createLoadIntent sends, turns off the age check in
				// loadPlaylist.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist loaded = loadPlaylist(filename, maxAgeMs);
				
				// If loading was cancelled, report the cancellation as an error and stop
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} 
				
				// A null result covers STALE, NOT_FOUND and ERROR_LOADING; the not-loaded
				// broadcast carries the status loadPlaylist set, so receivers can tell which case
				// it was.
				if (loaded != null) {
					broadcastPlaylistLoaded(filename, loaded);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// If there is an existing playlist, start by expanding it...
				final Playlist current = getLoadedPlaylist();
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;

					// Resource IDs of the string arrays to expand the playlist from
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces false. A null filename still reads the extra, and
					// if that is true, savePlaylist(playlist, null) reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						((filename != null && "".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					
					// Expanding does not happen if the request has been cancelled; the cancellation is reported as an error
					if (cancelled) {
 						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						final Resources res = getResources();
						if (res != null) {
							// Build on the current playlist's ID
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							
							if (expander != null) {
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);
					    		
								Playlist.PlaylistBuilder builder = expander;
								// Metadata is copied from the current playlist, and the four
								// arrays are passed to addTracks in files, titles, descriptions,
								// track types order.
								builder.title = current.title;
								builder.description = current.description;
								builder.author = current.author;
								builder.imageUrl = current.imageUrl;
								
								playlist = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Checked again after building because a cancel can arrive mid-build; the
					// error carries the original playlist's ID.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					// On success the status becomes EXPANDED, AudioService is told, and the
					// broadcast replaces the static playlist; an optional save then overwrites the
					// status with SAVING and then SAVED or ERROR_SAVING.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						
						// Should we save the expanded playlist?
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Error expanding playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Could not expand because there is no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the static playlist; if it is null or the filename is missing or empty,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Nothing to do here - cancellation is handled in onStartCommand
				;
			}
		}
		
		/**
		 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
		 * worker is still busy with an earlier intent.
		 */
		@Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_CANCEL_PLAYLIST.equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
							expander.cancel();
					}
					// The cancel intent still goes to super below, so it is queued and reaches the
					// empty cancel branch in onHandleIntent.
					stopSelf();
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}
		
		/**
		 * now is read before loading. A playlist is returned when maxAge ≤ 0, or when 0 ≤ age ≤
		 * maxAge. With maxAge 86,400,000 and a timestamp 2 h old, age is 7,200,000 and the result
		 * is FRESH. At 25 h, age is 90,000,000, which exceeds maxAge, so the result is STALE and
		 * null; a future timestamp gives a negative age and is also STALE.
		 */
		private Playlist loadPlaylist(String filename, long maxAge) {
			Playlist playlist = null;
			
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				try {
					long now = System.currentTimeMillis();
					
					loader.load(this, filename);

					// A load cancelled midway sets no status here; onHandleIntent's cancel check
					// reports it.
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// Calculate the age of the saved version
						long age = now - loader.timestamp;
						// Only return existing playlist if it is younger than the max age passed
						if (!(maxAge > 0 && (age < 0 || age > maxAge))) {
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			return playlist;
		}
		
		/**
		 * Wraps the playlist in a new loader that replaces the field, so a later cancel or
		 * onDestroy targets this save.
		 */
		private void savePlaylist(Playlist playlist, String filename) {
			if (playlist == null || filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			
			// Set here as well, so when expand calls this method, onDestroy sees SAVING and leaves
			// the save loader alone.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}

		/**
		 * The field is read by onDestroy and the broadcasts, and the preference copy is read by
		 * the static helpers.
		 */
		private void setStatus(PlaylistStatus newStatus) {
			status = newStatus;
			storeStatus(PREF_KEY_STATUS, newStatus);
		}
			
		private void storeStatus(String prefName, PlaylistStatus status) {
			SharedPreferences prefs = getSharedPreferences(PREF_GROUP_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(prefName, status.name());
					// commit writes synchronously, so the status is stored before the broadcast
					// that follows it.
					editor.commit();
				}
			}
		}

		/**
		 * Broadcast Intent that the Playlist was loaded successfully
		 */
		private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
			Intent intent = new Intent();
			
			// put together the Intent and broadcast it
			intent.setAction(BCAST_PLAYLIST_LOADED);
			// The static field is set before sendBroadcast, so receivers calling getLoadedPlaylist
			// see this playlist; playlist must be non-null for playlist.id.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is kept in a static field; only its ID goes in the Intent
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
		
		/**
		 * Broadcast Intent that the Playlist was not loaded
		 */
		private void broadcastPlaylistNotLoaded(String filename) {
			Intent intent = new Intent();
			
			// put together the Intent and broadcast it
			intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intent);
		}
		
		/**
		 * Broadcast Intent that the Playlist was expanded successfully
		 */
		private void broadcastPlaylistExpanded(Playlist playlist) {
			Intent intent = new Intent();
			
			// put together the Intent and broadcast it
			intent.setAction(BCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is kept in a static field; only its ID goes in the Intent
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
		
		/**
		 * Broadcast Intent that the Playlist was saved successfully
		 */
		private void broadcastPlaylistSaved(String filename) {
			Intent intent = new Intent();
			
			// put together the Intent and broadcast it
			intent.setAction(BCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intent);
		}
		
		/**
		 * Broadcast Intent that an error occurred, with the current status
		 */
		private void broadcastError(String filename, String playlistId) {
			Intent intent = new Intent();
			
			// put together the Intent and broadcast it
			intent.setAction(BCAST_PLAYLIST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Carries the last status set, such as CANCELLED_LOADING or ERROR_SAVING, so receivers
			// can tell which failure it was.
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			
			broadcastManager.sendBroadcast(intent);
		}
		
		/**
		 * A max age of 0 turns off the freshness check, so a saved playlist of any age is
		 * returned.
		 */
		static Intent createLoadIntent(Context context, String filename) {
			Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
					Podcast19615_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}

	}
