/*
 * Shows a podcast's episode list and drives playback through a bound AudioService and offline
 * copies through a bound AudioCacheService. onStart binds both services and registers local
 * broadcast receivers for player, cache, ringtone and playlist-manager events. onStop saves the
 * playlist, cancels the cache sync, unbinds both services and unregisters every receiver. The
 * shared playlist field is either built at once from resource arrays or, when the arrays mark it
 * expandable, loaded or expanded by Podcast30482_PlaylistManager. The manager hands the result
 * back through a static current-playlist slot plus a broadcast, and the receiver then pushes it to
 * the audio service. Per-episode context menus put the action in the group id and the playlist
 * index in the item id; onContextItemSelected routes them to playback, download, share, track-info
 * or system-sound actions.
 */
package com.mivorio.dev430593.app578365;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast30482 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
	/**
	 * Gates the download and download-and-play entries built in onCreateEpisodeMenu. Being static,
	 * one value is shared by every instance of this activity.
	 */
	private static boolean offlineDownloadsEnabled;
	/**
	 * Shared by all instances. isParentReachable asks it, with the key "material", whether a
	 * parent screen can be navigated to.
	 */
	private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

	/**
	 * Read in onCreate only on a fresh launch, when savedInstanceState is null. A non-negative
	 * value becomes autoPlayTrack and is played once the audio service connects or the adapter is
	 * next updated.
	 */
	private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * These three codes serve as context-menu group ids, as requestCode values for
	 * saveWithPermission and requestWriteSettings, and as the runtime-permission request codes.
	 * onRequestPermissionsResult and saveWithPermission map them back to ringtone, notification
	 * and alarm sound types.
	 */
	private final static int RINGTONE_SETTINGS_PERMISSION_REQUEST = 1;
	private final static int NOTIFICATION_SETTINGS_PERMISSION_REQUEST = 2;
	private final static int ALARM_SETTINGS_PERMISSION_REQUEST = 3;
	/**
	 * Activity-result code for the system write-settings screen, checked in onActivityResult. It
	 * is kept apart from the codes 1 to 3 above so the two kinds of result cannot be confused.
	 */
	private final static int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Keys in this activity's private preferences. saveScrollPosition writes all three, while
	 * restoreScrollPosition reads back only the list index.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * 86,400,000 ms is 24 hours, the max age sent with a playlist load request. onCreate sends 0
	 * instead while track info is shown or being fetched.
	 */
	private static final long ARG_MAX_PLAYLIST_AGE = 86400000;
	/**
	 * Joined with FOLDER to name built playlists, giving "Podcast30482/podcast_playlist_35".
	 */
	private static final String ARG_PLAYLIST_FILENAME = "podcast_playlist_35";
	/**
	 * The manager file used for every load, save and expand request and for the load intent nested
	 * in play PendingIntents.
	 */
	private static final String LIST_FILENAME = "Podcast30482_playlist.json";
	/**
	 * A cache LOADED broadcast naming this file or AUDIO_CACHE_FILE starts a new cache sync.
	 * onStart and the cache connection select AUDIO_CACHE_FILE and preload this one.
	 */
	private static final String CACHE_FILENAME = "Podcast30482_cache.dat";
	private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
	private static final String FOLDER = "Podcast30482";

	/**
	 * Stored as detailActivityClassName on every playlist this activity builds, both in onCreate
	 * and in expandPlaylist.
	 */
	private static final String EPISODE_CLASS_NAME = "com.mivorio.dev430593.app578365.Podcast30482_Episode";

	/**
	 * Legacy managed-dialog ids for showDialog and removeDialog. Id 3 is the indeterminate
	 * progress dialog, whose preparation starts the info fetch. Id 2 is the track-info dialog that
	 * shows the result.
	 */
	private static final int SHOW_TRACK_INFO_PROGESS_DIALOG = 3;
	private static final int SHOW_TRACK_INFO_DIALOG = 2;

	/**
	 * Reconciles cache entries with the playlist and the player off the main thread. Pinned items
	 * whose file is gone are unpinned. Downloaded but unpinned items are pinned if the file exists
	 * and reset to NONE otherwise. Queued remote non-live items are downloaded when policy allows.
	 * PLAYING or STREAMING marks on any item other than the active track become STOPPED, and the
	 * active track is forced to match the service. The boolean result tells onPostExecute whether
	 * the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... values) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast30482.this.playlist;
			AudioCacheService audioCacheService = Podcast30482.this.audioCacheService;
			AudioService audioService = Podcast30482.this.audioService;
			boolean cacheChanged = false;
			// Both the playlist and the cache service are needed. Without either, the task returns
			// false and the list is not redrawn.
			if (playlist != null && audioCacheService != null) {
				// Read once per run, so every item in this pass is judged by the same cache and
				// download policy.
				boolean allowCache = NetworkPolicy.isCacheAvailable();
				boolean autoDownload = NetworkPolicy.isDownloadAllowed();
				if (audioService != null) {
					// isPlaying here means the service holds this same playlist, not that audio is
					// sounding. When the service holds another playlist, an empty item is compared
					// instead of the service's current one.
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem trackItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked before each item, so the cancel issued in onStop ends
					// the pass between items.
					for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {
						// Get playlist item
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(trackItem);
							if (audioCacheService.contains(itemUri)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								if (cacheItem.pinned) {
									// If item is pinned, make sure it is actually cached.
									boolean cacheFileOK = allowCache && isCachedFileOnDisk(Podcast30482.this, cacheItem.fileName);
									if (!cacheFileOK) {
										audioCacheService.setPinned(itemUri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If downloaded, but not pinned, pin file and/or change state to NONE.
									boolean cacheFileOK = allowCache && isCachedFileOnDisk(Podcast30482.this, cacheItem.fileName);
									if (cacheFileOK) {
										audioCacheService.setPinned(itemUri, true);
									} else {
										audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									// Either branch above changed a pin or a state, so the adapter
									// must be told in both cases.
									cacheChanged = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// Only QUEUED items trigger a download, and only when
								// auto-download is allowed. Local items and live streams are never
								// downloaded here.
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
									// Download item
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									// For example, after playback moves from episode 2 to episode
									// 3, episode 2 still marked PLAYING is set to STOPPED on the
									// next sync.
									if (!isPlaying || !isCurrentTrack) {
										// Stop item if it is playing, but is not the current track
										audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							// Make sure the current track shows the correct state
							if (isPlaying && isCurrentTrack) {
								if (audioService.isPlaying()) {
									// If playing, make sure the track matches the state of the playback.
									CacheItem.CacheState itemState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									audioCacheService.setStatus(itemUri, itemState);
									cacheChanged = true;
								} else if (audioService.isPaused()) {
									// If paused, make sure the track shows it as paused.
									CacheItem.CacheState itemState = CacheItem.CacheState.PAUSED;
									audioCacheService.setStatus(itemUri, itemState);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// No audio service, just sync cache items (pinning or unpinning) to match online state
					for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {
						// Get playlist item
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (audioCacheService.contains(itemUri)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								if (cacheItem.pinned) {
									// If item is pinned, make sure it is actually cached.
									boolean cacheFileOK = allowCache && isCachedFileOnDisk(Podcast30482.this, cacheItem.fileName);
									if (!cacheFileOK) {
										audioCacheService.setPinned(itemUri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If downloaded, but not pinned, pin file and/or change state to NONE.
									boolean cacheFileOK = allowCache && isCachedFileOnDisk(Podcast30482.this, cacheItem.fileName);
									if (cacheFileOK) {
										audioCacheService.setPinned(itemUri, true);
									} else {
										audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return cacheChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			// Runs on the main thread. A cancelled task, a pass with no changes, or a missing list
			// view leaves the adapter untouched.
			if (!isCancelled() && cacheChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The sync task most recently started by startCacheSync. onStop cancels it and clears the
	 * field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Registered with the local broadcast manager in onStart and unregistered in onStop. Player
	 * events are acted on only while the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				// Ignore events if a different playlist is active
				if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
					intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The broadcast position is in milliseconds. It drives the seek bar and is
						// formatted for the current-time label.
						int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					} else {
						checkPlaybackState();
					}
				} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					checkNowPlayingText();
				} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
					// Do nothing
				} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
					// The error text replaces the track title and is also kept in statusText
					// through setTrackTitle, so onCreate shows it again after recreation.
					String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Unlike the player receiver, cache events are handled whatever playlist the audio service
	 * holds.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			canUpdateUi();
			String action = intent.getAction();
			// A status change, such as a download starting or finishing, can alter any row's
			// indicator, so the whole list is redrawn.
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				// A deletion toast is shown only when the deleted URI belongs to this playlist,
				// meaning indexOfUri found it.
				if (uri != null && uri.length() > 0) {
					// Only report deletions of items in this playlist
					if (playlist != null) {
						int index = playlist.indexOfUri(uri);
						if (index != -1) {
							Toast.makeText(Podcast30482.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// A reload of either cache file named in onStart starts a new sync pass and
				// redraws the list so rows reflect the reloaded entries.
				if (filename != null && (filename.equals(AUDIO_CACHE_FILE) || filename.equals(CACHE_FILENAME))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				// Cache errors with an empty or missing message are dropped without a toast.
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast30482.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Applies playlist-manager results. LOADED and EXPANDED replace the playlist field with the
	 * manager's current playlist, reset its modes, merge the player's position into it, refresh
	 * the list and hand it to the service. NOT_LOADED falls back to expanding from resources. An
	 * ERROR with status ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the
				// playlist shown so far. It is true when the service has no playlist or holds that
				// same playlist, and only then is the new object handed to the service below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode loadedRepeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
				// The manager passes its result through this static slot. A null value means
				// nothing is applied, and the old playlist stays.
				Playlist loadedPlaylist = Podcast30482_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded file's modes are overwritten: repeat is always OFF here, and
					// shuffle comes from getShuffleMode.
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					// applyPlaylist must run before updateAdapter, so the rows are drawn with the
					// player's current index and state already carried onto the new object.
					applyPlaylist(Podcast30482.this, playlist);
					updateAdapter();
					// Only the LOADED path saves right away. The EXPANDED path relies on the
					// expand request, which asked the manager to save after expanding.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						// Each place that hands this playlist to the service also sets playerType
						// to 2, matching the PLAYER_TYPE extra of 2 in the play intents.
						audioService.playerType = 2;
					}
					resetPendingFlag();
					checkPlaybackState();
					canUpdateUi();

					// Rebuilds the options menu so goto_current_track visibility is recomputed for
					// the new playlist.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the manager is asked to build one from the
				// resource arrays. That request also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode loadedRepeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast30482_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					applyPlaylist(Podcast30482.this, playlist);
					updateAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					canUpdateUi();

					supportInvalidateOptionsMenu();
				}
				// The spinner is stopped even when the manager's slot held no playlist.
				stopRefreshProgress();
			} else if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. It is saved in onSaveInstanceState and restored in
	 * onCreate, reapplied after layout in onPrepareDialog, and reset to 0 whenever new info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is parcelled on save, so onCreate can tell a fetch
	 * was in flight and requests a playlist load with age 0.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * Holds the last stream URL whose info fetch ended with code -3 or -1, which isHtmlChanged
	 * then skips. It is written by the task's error callback and read from the main thread;
	 * volatile makes the write visible across threads.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True when the resource arrays describe an expandable playlist. In that case the manager
	 * loads and expands the playlist, onStop saves it, and onRestart reloads or re-expands it.
	 * Otherwise the playlist is built directly in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a requested refresh spinner while no refresh menu item exists yet.
	 * onCreateOptionsMenu starts it once the item is found. It is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh entry in the options menu. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private LoadTask pendingCacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	boolean showingTrackInfo;
	/**
	 * -1 means unset. onCreate fills it from ActivityHelper.getActivityIndex, and it is later
	 * passed to ActivityHelper.getActivityTitle for share text.
	 */
	int accentColor = -1;
	private String statusText;
	/**
	 * This pair names the sound-type request code and playlist index waiting for a permission
	 * answer. -1 in either means nothing is pending. Each prompt path sets the pair, and each
	 * refusal or completion resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int unsetTrackIndex = -536870913;
	private int unsetSeekPosition = -536870913;
	/**
	 * Together with the flag below, this stops onStart from binding twice and tells onStop whether
	 * unbindService must be called.
	 */
	private boolean audioServiceConnected = false;
	private boolean audioServiceStartRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The same pair of flags for the cache service. The requested flag is set before binding so a
	 * second onStart does not bind again before onServiceConnected runs.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	private int toolbarColor;

	private boolean blinkOn = false;
	/**
	 * Each run toggles the current-time label between visible and invisible and flips blinkOn,
	 * producing a blink when the runnable is posted repeatedly.
	 */
	private Blinker blinkRunnable = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created with no Looper argument, so it uses the Looper of the thread building the activity,
	 * the main thread. Runnables posted to it can therefore touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position into the seek bar and time label. A position of -1 shows "0:00".
	 * It reposts itself every 1000 ms only while the service reports playing, so a pause or stop
	 * ends the loop until something posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					checkPlaybackState();
				}
			}
		}
	};
	/**
	 * The display rotation captured in onCreate. It stays -1 if no default display was returned.
	 */
	private int rotation = -1;
	/**
	 * The playlist index to start once both the playlist and the service are ready. -1 means none.
	 * It is cleared after use, so auto-play happens at most once per launch.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Service binding callbacks. The binder is a WeakBinder whose reference yields the service
	 * instance, which may be null. On connect, the activity and the service settle on one playlist
	 * object, the cache sync starts, and any pending auto-play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((WeakBinder) binder).reference.get();
			audioServiceConnected = true;
			checkPlaybackState();
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is the same as ours, the
				// activity adopts the service's object, so index and state are shared. A different
				// non-empty playlist is left untouched. An empty or missing one is replaced with
				// ours.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setActive(canUpdateUi());
						canUpdateUi();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(canUpdateUi());
				}
				canUpdateUi();
				startCacheSync();
				// An explicit index from the launch intent wins. Otherwise a pending auto-play
				// starts at index 0. Both flags are cleared so a later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playItem(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playItem(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. onStart binds again only when neither flag is set.
			audioServiceConnected = false;
		}
	};

	/**
	 * True for a non-null URL that differs from the last failed one. For example, after code -1
	 * for URL u, isHtmlChanged(u) is false, so the info dialog opens with empty stream info
	 * instead of fetching again.
	 */
	private boolean isHtmlChanged(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int accentColor, int bodyTextColor) {
		// -1 means no accent color was extracted, and the previous toolbarColor is kept.
		if (accentColor != -1) {
			toolbarColor = accentColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write-settings screen: if the permission is now granted, the stored
		// sound request resumes through saveWithPermission. Otherwise the pending pair is dropped.
		// super is called in every case.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					saveWithPermission(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30482_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// View.OnClickListener methods

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// The playlist is handed to the service before the play intent, so TRACK_INDEX refers
			// to this playlist. Without a playlist, index 0 is sent.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast30482");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, the previous or next action goes to the
				// service. Otherwise only the local current index moves and the list redraws, with
				// no playback started.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.ShuffleMode newShuffleMode;
				String message;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap advances the repeat mode in a cycle: OFF goes to ONE_TRACK, ONE_TRACK
				// to ALL_TRACKS, and ALL_TRACKS back to OFF. A missing playlist or mode counts as
				// OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sameness is decided by isSamePlaylist, not by object identity. It is false whenever the
	 * service is unbound or no playlist is loaded.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onEpisodeClick(int index) {
		// A negative index is ignored. The playlist goes to the episode screen through the
		// manager's static slot rather than through extras. The interstitial helper is given the
		// launcher, which starts the intent.
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast30482_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast30482_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Menu items carry the playlist index as their item id and the action as their group id.
		// The ids are assigned in onCreateEpisodeMenu.
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			// Group 6 opens the track-info flow. Storing pendingTrackItem before showDialog
			// matters, because onPrepareDialog reads it to choose and start the fetch.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingTrackItem = item;
						showDialog(SHOW_TRACK_INFO_PROGESS_DIALOG);
					}
				}
			} else {
				switch (groupId) {
					// For each sound type, the write-settings permission is checked first. If it
					// is held, the flow goes on to the storage permission. If not, the user is
					// sent to grant it, and onActivityResult resumes the same request. A disabled
					// sound type does nothing.
					case RINGTONE_SETTINGS_PERMISSION_REQUEST:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								saveWithPermission(RINGTONE_SETTINGS_PERMISSION_REQUEST, index);
							} else {
								requestWriteSettings(RINGTONE_SETTINGS_PERMISSION_REQUEST, index);
							}
						}
						break;
					case NOTIFICATION_SETTINGS_PERMISSION_REQUEST:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								saveWithPermission(NOTIFICATION_SETTINGS_PERMISSION_REQUEST, index);
							} else {
								requestWriteSettings(NOTIFICATION_SETTINGS_PERMISSION_REQUEST, index);
							}
						}
						break;
					case ALARM_SETTINGS_PERMISSION_REQUEST:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								saveWithPermission(ALARM_SETTINGS_PERMISSION_REQUEST, index);
							} else {
								requestWriteSettings(ALARM_SETTINGS_PERMISSION_REQUEST, index);
							}
						}
						break;
					// Shares a plain-text message built from the item. A missing playlist or item
					// shows a toast and starts no share activity.
					case 4: {
						if (shareEnabled) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem item = playlist.getItem(index);
								if (item != null) {
									String text = buildListeningText(item);
									if (text.length() == 0) {
										text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					}
					case 11:
						// Download and play. The PendingIntent will play this index after the
						// download. It goes straight to the bound cache service, or else rides as
						// extras on a started-service intent. Only remote, non-live items qualify.
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null && item.isRemote() && !item.type.isLiveStream()) {
								// A fresh request code keeps PendingIntents for different episodes
								// apart. Intents that match and share a request code would
								// otherwise resolve to the same PendingIntent.
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, item.title, requestCode);
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
									} else {
										Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
										intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Podcast", "Play", "Podcast30482");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						// Download only. Same routing as above but with AUTOPLAY false and no play
						// PendingIntent.
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null && item.isRemote() && !item.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;
					case 13:
						// Cancelling needs a bound cache service. Without one, the selection is
						// consumed but nothing happens.
						if (playlist != null && audioCacheService != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
						break;
					case 14:
					// Stream and play both go through playItem, which resumes from any saved cache
					// progress.
					case 15:
						playItem(index);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast30482");
						break;
					case 16:
						// Pause and stop apply only when the index is the current item of the
						// playlist the service holds. The service is marked active before the
						// action intent is sent.
						if (audioService != null && playlist != null) {
							boolean isEpisodeActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
							if (isEpisodeActive) {
								audioService.playerType = 2;
								audioService.setActive(true);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
						break;
					case 17:
						if (audioService != null && playlist != null) {
							boolean isEpisodeActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
							if (isEpisodeActive) {
								audioService.playerType = 2;
								audioService.setActive(true);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
						break;
					case 18:
						// Rewind: the active episode seeks the player to 0 and resets its stored
						// progress. Any other episode only has its stored progress reset. The list
						// redraws when either happened.
						if (audioService != null && playlist != null) {
							boolean isEpisodeActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
							boolean shouldRefresh = false;
							if (isEpisodeActive) {
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(index), 0);
								}
								shouldRefresh = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								shouldRefresh = true;
							}
							if (shouldRefresh) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						// Deleting uses the bound cache service when there is one, and a DELETE
						// intent to a started service otherwise. The DELETED broadcast then
						// triggers the toast in the cache receiver.
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(item.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
									startService(intent);
								}
							}
						}
						break;
					default:
						// Unknown groups are passed to the superclass. The method returns true
						// only for the groups handled above.
						return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores dialog and refresh state from a saved bundle, reads launch
		// extras, and then obtains the playlist. It is either requested from the manager, built
		// from arrays, or left to a manager run already in progress.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30482_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ActivityHelper.getActivityIndex(this);
		}

		boolean showingInfo = false;

		// showingInfo becomes true when a track-info fetch was in flight before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingInfo = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// A saved status message, such as a player error, is shown again as the track
				// title.
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested from it, and a plain one
		// is built now from the four resource arrays. When it is already busy, the flags are
		// recomputed on a fresh start, and a running expansion gets its spinner. The result then
		// arrives through the playlist broadcast.
		if (!Podcast30482_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30482_track_types, R.array.Podcast30482_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 while track info is shown or being fetched, and 24 hours
				// otherwise.
				requestPlaylistLoad(showingTrackInfo || showingInfo ? 0 : ARG_MAX_PLAYLIST_AGE);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = FOLDER + "/" + ARG_PLAYLIST_FILENAME;
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast30482_track_files, R.array.Podcast30482_track_titles, R.array.Podcast30482_track_descriptions, R.array.Podcast30482_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.detailActivityClassName = EPISODE_CLASS_NAME;
				playlist = playlistBuilder.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30482_track_types, R.array.Podcast30482_track_files);
			}
			if (Podcast30482_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		// Wraps the play intent in a service PendingIntent with the caller's request code and no
		// flags, to be fired by the cache service after a download.
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		// Builds the intent that starts playback of one track. It carries the track index, player
		// type 2, the playlist id when there is one, the manager's action prefix, and an optional
		// title. It also nests a PendingIntent for the manager's load intent on LIST_FILENAME.
		Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast30482_PlaylistManager.getActionPrefix());
		// An empty or null title adds no TITLE extra.
		if (trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", trackTitle);
		}
		Intent loadIntent = Podcast30482_PlaylistManager.createLoadIntent(context, LIST_FILENAME);
		int requestCode = RequestCodes.next();
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return playIntent;
	}

	private String buildListeningText(AudioItem item) {
		// Formats "title (artist, album, date) uri" inside the listening_to string. Parts that are
		// empty are left out along with their separators. For example, title "Ep 1", artist "Ann",
		// with no album or date, and URI u gives "Ep 1 (Ann) u". With no title, only the URI is
		// used, and a null item leaves the inner text empty.
		String text = "";
		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String artistName = item.artist;
				String albumName = item.album;
				String date = item.date;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String trackInfo = trackName + " (";
					if (hasArtist) {
						trackInfo += artistName;
						if (hasAlbum) {
							trackInfo += ", " + albumName;
						}
						if (hasDate) {
							Date itemDate = DateParser.parse(date);
							// The date string is parsed and then shown abbreviated in the device
							// locale, without a time of day.
							trackInfo += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						trackInfo += albumName;
						if (hasDate) {
							Date itemDate = DateParser.parse(date);
							trackInfo += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date itemDate = DateParser.parse(date);
						trackInfo += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackInfo += ")";
					trackName = trackInfo;
				}
				text = trackName.length() > 0 ? trackName + " " : trackName;
				text += item.uri;
			} else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void saveWithPermission(int requestCode, int itemIndex) {
		// The pair is stored first, so the rationale dialog and onRequestPermissionsResult know
		// what to resume. Without storage permission, the user is asked, through the rationale
		// dialog when the platform wants one. The request code doubles as the permission request
		// code. With permission held, the code is mapped to a RingtoneManager type and the pair is
		// cleared.
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = itemIndex;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is read when the button is
										// clicked. It is the same value passed in, unless another
										// request replaced it meanwhile.
										ActivityCompat.requestPermissions(Podcast30482.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE_SETTINGS_PERMISSION_REQUEST:
					setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SETTINGS_PERMISSION_REQUEST:
					setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SETTINGS_PERMISSION_REQUEST:
					setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The item index comes from the stored pair, not from the callback. An empty grantResults
		// array, as after an interrupted request, sets nothing. The pair is cleared for every
		// code, including codes passed to the superclass.
		switch (requestCode) {
			case RINGTONE_SETTINGS_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SETTINGS_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SETTINGS_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	private void requestPlaylistLoad(long ttl) {
		// Asks the manager service to load LIST_FILENAME if it is no older than ttl milliseconds.
		// The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist
		// receiver.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.action.LOAD", null, this, Podcast30482_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", LIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
		startService(intent);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylist() {
		// The playlist is placed in the manager's static slot before the service starts, because
		// the manager takes what it saves from that slot rather than from the intent.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.action.SAVE", null, this, Podcast30482_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", LIST_FILENAME);
		Podcast30482_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateAdapter() {
		// On first use the adapter is created, possibly with a null cache service. Later calls
		// swap in the new playlist and any bound cache service. The saved scroll position is then
		// reapplied. With a bound service, pending auto-play runs only if the player is stopped,
		// or paused on another playlist.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30482));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, if the service is paused on this same playlist, nothing is played,
				// so the paused episode is kept. autoPlayTrack is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playItem(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit track, nothing happens unless auto-play was flagged, and the
				// flag stays as it is.
				if (!autoPlayPending) {
					return;
				}

				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playItem(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void expandPlaylist() {
		// Seeds the manager's slot with an empty playlist that already carries the name, modes and
		// detail class. The intent passes the four resource array ids for the manager to fill in
		// tracks and asks it to save once done. The refresh spinner starts at once and stops on
		// PLAYLIST_EXPANDED or ERROR_EXPANDING.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30482_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = FOLDER + "/" + ARG_PLAYLIST_FILENAME;
		playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = EPISODE_CLASS_NAME;
		Podcast30482_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30482_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30482_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30482_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30482_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", LIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// Without a menu item yet, the progress is started once the menu is created
		refreshInProgress = refreshMenuItem == null;
	}

	private void stopRefreshProgress() {
		// Collapses the refresh item's action view, if the item exists, and clears the flag so a
		// later menu rebuild does not restart the spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private void setTrackTitle(String title) {
		// statusText is saved in onSaveInstanceState. The view lookup is cached until onStop or
		// playItem clears it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void playItem(int index) {
		// The current index is set before the item is read, so the playlist and the play intent
		// agree. The item comes from the adapter, so a missing adapter plays nothing. A saved
		// progress of 0 or more is sent as SEEK_TO to resume, and negative values add no extra. If
		// the service is not yet connected, the same intent is also bound so the connection
		// callback follows.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!audioServiceConnected) {
				audioServiceStartRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setSystemSound(int index, int type) {
		// Checks in order: storage mounted, playlist present, index valid, not a live stream, and,
		// for ringtones only, a telephony device. The first check that fails shows its own toast.
		// Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundName = getSoundName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundName = getSoundName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundName(int type) {
		// Maps the three RingtoneManager types to display names. Any other type throws
		// IllegalArgumentException.
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by the button constant. A
		// back-press or outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings() {
		// Write-settings access is a special permission only from API 23 (M). On older versions it
		// is always treated as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettings(int requestCode, int itemIndex) {
		// The pair is stored before the dialog. OK opens the system screen for this package, and
		// onActivityResult resumes from the stored pair. Cancel or dismissal clears it.
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	private boolean isPhoneDevice() {
		// A missing TelephonyManager is treated as a phone. PHONE_TYPE_NONE, as on a device
		// without telephony, makes ringtone requests show the wifi-only toast.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceConnected && !audioServiceStartRequested) {
			audioServiceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;

			Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);

			// BIND_IMPORTANT raises the cache service's process importance to match this activity
			// while the binding lasts.
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(serviceIntent, audioCacheConnection, flags);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.switchFile(AUDIO_CACHE_FILE);
			audioCacheService.preloadFile(CACHE_FILENAME);
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast30482_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceConnected || audioServiceStartRequested) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceStartRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// The cast to LoadTask picks the setCacheService overload for a null argument,
			// detaching the adapter from the cache before unbinding.
			adapter.setCacheService((LoadTask) null);
		}

		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		// On connect, the cache files are selected and preloaded, and the player is marked active
		// if it holds this playlist. The cache is attached to the adapter and a sync pass starts.
		// On disconnect, the bound flag and pendingCacheTask are cleared and the adapter is
		// detached. The service field stays set until onStop.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			audioCacheBound = true;
			audioCacheService.switchFile(AUDIO_CACHE_FILE);
			audioCacheService.preloadFile(CACHE_FILENAME);

			canUpdateUi();

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			pendingCacheTask = null;
			canUpdateUi();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((LoadTask) null);
			}
		}
	};

	/**
	 * Always returns true. Several callers use it only for effect, and setActive receives true
	 * whenever it is passed in.
	 */
	static boolean canUpdateUi() {
		return true;
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The pending fields are cleared at once, so a cancel of the progress dialog no longer
		// finds a task. The dialog work is posted to the main-thread handler, because the info
		// callback may arrive from a task's worker thread.
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(SHOW_TRACK_INFO_PROGESS_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem playlistItem, StreamInfo streamInfo) {
		// With real stream info, the title becomes the item title, a blank line, and the current
		// song. For example, "Radio" and "Tune" give "Radio", a blank line, then "Tune". The
		// stream block lists online or offline status, listeners, peak, max and bitrate, one per
		// line. Otherwise only the item title is used and the block is empty.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (playlistItem.title + separator + separator + streamInfo.getSongTitle()) : playlistItem.title;
			int statusId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			String status = getString(statusId);
			trackInfoShoutcast = "";
			trackInfoShoutcast += status + separator;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = playlistItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here; for a file its tags listener fills them in.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = playlistItem.description;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case SHOW_TRACK_INFO_PROGESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(SHOW_TRACK_INFO_PROGESS_DIALOG);
						}
					}
				});
				return progressDialog;
			case SHOW_TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView text;
					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// An empty or missing title is replaced with the no-title placeholder
						// rather than showing a blank line.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						text.setText(title);
					}

					View heading;
					View line;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after the
							// new text has been laid out, so the offset is not lost to a view that
							// has not yet measured its content.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;

			case SHOW_TRACK_INFO_PROGESS_DIALOG:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose URL last failed with code -3 or -1 is not fetched again.
						// Its dialog opens with empty stream info.
						if (isHtmlChanged(item.uri)) {
							pendingTrackItem = item;
							RemoteTrackInfoTask.DownloadListener callback = new RemoteTrackInfoTask.DownloadListener() {
								@Override
								public void onStreamInfo(StreamInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code) {
									// Only codes -3 and -1 keep the url, so that stream is not fetched again.
									if (code == -3 || code == -1) lastBadHtml = url;
								}
							};
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								pendingTask = null;
								pendingTrackItem = null;
								removeDialog(SHOW_TRACK_INFO_PROGESS_DIALOG);
								setTrackInfo(item, StreamInfo.empty());
								if (info != null) {
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
								}
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(SHOW_TRACK_INFO_DIALOG);
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							pendingTask = task;

							try {
								String fileName = item.uri;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "p" and URI "e1.mp3" open "p/e1.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									fileName = playlist.folder + "/" + fileName;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(SHOW_TRACK_INFO_PROGESS_DIALOG);
											setTrackInfo(item, StreamInfo.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(SHOW_TRACK_INFO_DIALOG);
										}
									});
								}
							}
						} else {
							StreamMetadataTask task = new StreamMetadataTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, for example after recreation, the progress dialog is
					// closed at once with a toast.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(SHOW_TRACK_INFO_PROGESS_DIALOG);
								Toast.makeText(Podcast30482.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onCreateEpisodeMenu(ContextMenu contextmenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextmenu.setHeaderTitle(item.title);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (offlineDownloadsEnabled) {
						String itemUri = item.uri;
						CacheItem.CacheState cacheState;
						// Downloading is offered unless the item is already queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while the item
						// streams.
						boolean canDownload = audioCacheService != null
								&& (cacheState = audioCacheService.getStatus(itemUri)) != CacheItem.CacheState.QUEUED
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								contextmenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							contextmenu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					String itemUri = item.uri;
					if (audioCacheService != null && audioCacheService.getStatus(itemUri) == CacheItem.CacheState.DOWNLOADING) {
						contextmenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						contextmenu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
					if (isCurrent && audioService.isPlaying()) {
						contextmenu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						contextmenu.add(17, index, 0, R.string.audio_context_menu_stop);
						// Rewind appears for the active episode once its position is past 0, or
						// for any other episode with saved progress above 0.
						if (audioService != null && audioService.getPosition() > 0) {
							contextmenu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						contextmenu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
					// playlist.state is the player state copied in by applyPlaylist, so pause and
					// stop entries follow the last known state of this playlist.
					AudioService.PlaybackState state = playlist.state;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						contextmenu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							contextmenu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							contextmenu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							contextmenu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						contextmenu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isCached(item.uri)) {
						contextmenu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				contextmenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The info fetch is cancelled so its callback cannot show dialogs on a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled = false;
		switch (menuitem.getItemId()) {
			case R.id.goto_current_track: {
				// Opens the episode screen for the current track only while the service holds this
				// playlist and an index is set. Otherwise a toast says there is no current track.
				// Either way the selection counts as handled.
				if (playlist != null && audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isPlayingThisPlaylist && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast30482_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast30482_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.preferences: {
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The scroll position is saved first, so updateAdapter can restore it after the
				// expanded playlist replaces the list.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast30482");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String text = "";
				// Uses the player's now-playing text unless it is empty or the no-track
				// placeholder, followed by the playing URI. Without an active player, the
				// playlist's current item is formatted instead. If nothing applies, the activity
				// title is shared.
				if (audioService != null && audioService.isActive()) {
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, itemTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(menuitem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean isPlayingThisPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean haveCurrent = isPlayingThisPlaylist && playlist.getCurrentIndex() != -1;
			item.setVisible(haveCurrent);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// Applies the mode to the service and the playlist and stores its name under REPEAT_MODE
		// in the named preferences file. The single toast is reused, so quick repeated taps
		// replace its text instead of queueing several toasts.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			String oldMessage = msg;
			if (oldMessage != null && oldMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(oldMessage);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast30482_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(ARG_MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setCurrentTimeText(String text) {
		// The time label is looked up lazily and the lookup is cached in the field. Text is
		// dropped silently if the layout has no such view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void saveScrollPosition() {
		// Saves the first fully visible row. -1, when no row is fully visible, for example an
		// empty list, is stored as 0. The playlist's state name and current index are stored too.
		// commit writes synchronously before returning.
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, currentIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		// Scrolls to the saved row, or to row 0 when nothing was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int currentIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}
	}

	private static void applyPlaylist(Podcast30482 activity, Playlist defaultPlaylist) {
		// Merges the player's position into a newly loaded playlist before handing it to the
		// service. If the service holds a different playlist, nothing changes and the service
		// keeps it. Otherwise the index is kept when it still points at the playing item, and is
		// looked up by item, then by URI, when not. For example, if a new episode was added at the
		// top, the playing item moves from index 3 to 4.
		if (activity.audioService != null && defaultPlaylist != null) {
			Playlist currentPlaylist = activity.audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.isEqualTo(activity.playlist)) {
					if (!currentPlaylist.isSamePlaylist(defaultPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(defaultPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = defaultPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = defaultPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that was not found, or is out of range, leaves the new playlist's
					// own current index.
					if (defaultPlaylist.isValidIndex(currentIndex)) {
						defaultPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player's state is copied even when the playlists were equal, so rows and
				// menus show play or pause correctly.
				defaultPlaylist.state = activity.audioService.getPlaybackState();
			}
			activity.audioService.setPlaylist(defaultPlaylist);
			activity.audioService.playerType = 2;
		}
	}

	private static boolean isCachedFileOnDisk(Podcast30482 activity, String filePath) {
		// False without a bound cache service or with a null or empty name. Otherwise the service
		// resolves the name to a path, which is checked on disk.
		AudioCacheService service = activity.audioCacheService;
		return service != null && filePath != null && filePath.length() > 0 && new File(service.getFilePath(filePath)).exists();
	}

	private void startCacheSync() {
		// Each call starts a new task and stores it in the field. AsyncTask.execute may be called
		// only once per instance, so a fresh instance is needed every time.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	private static boolean checkNowPlayingText() {
		return false;
	}

	private static boolean checkPlaybackState() {
		return false;
	}

	private static boolean resetPendingFlag() {
		return false;
	}
}
