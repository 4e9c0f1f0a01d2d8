/*
 * Drives a podcast episode list screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and forwards play, pause, stop, seek, download and ringtone requests to
 * a bound AudioService, AudioCacheService or SetRingtoneService. onStart binds the player and
 * cache services and registers four local broadcast receivers; onStop saves, cancels the
 * CacheSyncTask, unbinds and unregisters, so each service field can be null between those calls.
 * Loading and expansion run in Podcast20434_PlaylistManager, which hands results back through its
 * static current-playlist slot and a broadcast that PlaylistManagerReceiver handles. Context menu
 * items carry the row position as their item id and the action as their group id.
 */
package com.mivorio.dev430593.app578365;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Implements the two adapter listener interfaces so PlaylistAdapter can report row taps and
 * context-menu creation straight to this activity, and View.OnClickListener for the transport
 * buttons.
 */
public class Podcast20434 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {

	/**
	 * -1 marks the value as unset; onCreate fills it from ActivityHelper.getActivityIndex only in
	 * that case, and the share fallbacks pass it to ActivityHelper.getActivityTitle.
	 */
	int themeColor = -1;

	/**
	 * Wraps the play intent in a service PendingIntent. With flags 0 the system hands back an
	 * existing PendingIntent for an equal intent and request code, keeping that earlier one's
	 * extras, so the caller passes a fresh RequestCodes.next() value for each download.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String extraTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, extraTitle);
		int flags = 0;
		PendingIntent result = PendingIntent.getService(context, requestCode, intent, flags);
		return result;
	}	

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2 and the manager
	 * prefix. The playlist id is added only for a non-null playlist, and the title only when it is
	 * non-empty.
	 */
	private static Intent createPlayIntent(Context session, Playlist playlist, int trackIndex, String extraTitle) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, session, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast20434_PlaylistManager.getPrefix());
		if (extraTitle != null && !extraTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", extraTitle);
		}

		// Nests a second PendingIntent that asks the playlist manager to load
		// Podcast20434_playlist.json, and takes its own new request code on each call.
		Intent playlistLoadIntent = Podcast20434_PlaylistManager.createLoadIntent(session, "Podcast20434_playlist.json");
		int flags = 0;
		PendingIntent playlistLoadPendingIntent = PendingIntent.getService(session, RequestCodes.next(), playlistLoadIntent, flags);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

		return intent;
	}	

	private int trackNumber = -536870913;
	private int indent = -536870913;

	private static boolean downloadEnabled;

	/**
	 * Static, so every instance of this screen shares one NavigationChecker for isParentReachable.
	 */
	private static MivorioActivity.NavigationChecker parentLookup = new MivorioActivity.NavigationChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Runs off the main thread and walks every track to bring its cache entry in line with the
	 * disk and the player. Pinned entries whose file can't be found are unpinned, DOWNLOADED
	 * entries are pinned or reset to NONE, queued entries may start downloading, and playing marks
	 * on tracks that are not current are set to STOPPED. The task returns true when it changed
	 * anything, so onPostExecute repaints the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void... params) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast20434.this.playlist;
			AudioService audioService = Podcast20434.this.audioService;
			final AudioCacheService cacheService = Podcast20434.this.cacheService;
			boolean result = false;
			if (playlist != null && cacheService != null) {
				// Files are checked for existence only while NetworkPolicy reports the cache as
				// available. Otherwise the local flag stays false, and a pinned entry is unpinned
				// and a DOWNLOADED entry reset to NONE.
				boolean downloading = NetworkPolicy.isCacheAvailable();
				boolean autoDownloading = NetworkPolicy.isDownloadAllowed();
				// With a bound player the loop also rewrites playback marks. The else branch
				// further down only reconciles files.
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds a different playlist, the comparison target is
					// AudioItem.empty(), and the final block skips every track because
					// isCurrentPlaylist is false.
					AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
					// isCancelled is checked on every step, so onStop's cancel(true) ends a long
					// walk between tracks.
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String path = track.uri;
							boolean isCurrent = track.isSameAs(currentTrack);
							if (cacheService.contains(path)) {
								CacheItem item = cacheService.getItem(path);
								// A pinned entry counts as a change only when its pin is cleared;
								// a confirmed file leaves it untouched.
								if (item.pinned) {
									// check if file still exists
									boolean file = false;
									if (downloading && cacheService != null
										&& item.fileName != null && item.fileName.length() > 0) {
										String filePath = cacheService.getFilePath(item.fileName);
										File fileObj = new File(filePath);
										file = fileObj.exists();
									}
									if (!file) {
										cacheService.setPinned(path, false);
										result = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// check if file still exists
									boolean file = false;
									if (downloading && cacheService != null
										&& item.fileName != null && item.fileName.length() > 0) {
										String filePath = cacheService.getFilePath(item.fileName);
										File fileObj = new File(filePath);
										file = fileObj.exists();
									}
									// A DOWNLOADED entry is reported as changed in both outcomes:
									// pinned when its file exists, otherwise reset to NONE.
									if (file) {
										cacheService.setPinned(path, true);
									} else {
										cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = item.state;
								// Queued entries start downloading only when NetworkPolicy allows
								// downloads, and only for remote tracks that are not live streams.
								if (autoDownloading && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isRemote() && !track.type.isLiveStream()) {
										cacheService.download(track.uri, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark is reset to STOPPED on any track
									// that is not the current item of the playlist loaded in the
									// service. As a result, only that one track keeps a playing
									// mark.
									if (!isCurrentPlaylist || !isCurrent) {
										cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// For the current track the mark comes from the live service:
							// STREAMING or PLAYING while playing, PAUSED when paused. When the
							// service is stopped, nothing is written.
							if (isCurrentPlaylist && isCurrent) {
								CacheItem.CacheState newCacheState = null;
								if (audioService.isPlaying()) {
									newCacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (audioService.isPaused()) {
									newCacheState = CacheItem.CacheState.PAUSED;
								}
								if (newCacheState != null) {
									cacheService.setStatus(path, newCacheState);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only file reconciliation runs. Queued downloads and
					// playback marks are left as they are.
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String path = track.uri;
							if (cacheService.contains(path)) {
								CacheItem item = cacheService.getItem(path);
								if (item.pinned) {
									// check if file still exists
									boolean file = false;
									if (downloading && cacheService != null
										&& item.fileName != null && item.fileName.length() > 0) {
										String filePath = cacheService.getFilePath(item.fileName);
										File fileObj = new File(filePath);
										file = fileObj.exists();
									}
									if (!file) {
										cacheService.setPinned(path, false);
										result = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// check if file still exists
									boolean file = false;
									if (downloading && cacheService != null
										&& item.fileName != null && item.fileName.length() > 0) {
										String filePath = cacheService.getFilePath(item.fileName);
										File fileObj = new File(filePath);
										file = fileObj.exists();
									}
									if (file) {
										cacheService.setPinned(path, true);
									} else {
										cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				// The list is repainted only when doInBackground reported a change;
				// notifyDataSetChanged redraws every row, not just the changed ones.
				if (result && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The playlist on screen. When the player binds it may be replaced by the service's own
	 * instance of the same playlist, after which cursor moves made here are made on the service's
	 * object.
	 */
	private Playlist playlist;

	/**
	 * Hold a ringtone request across the permission and write-settings detours: code 1 is
	 * ringtone, 2 notification, 3 alarm. -1 means nothing is pending, and each exit path resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Each Pending flag is set when bindService is called, and each Bound flag when the connection
	 * reports. onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Track from the launching intent's AutoPlayTrack extra, played once the player is bound or
	 * the adapter is refreshed, then set back to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;
	/**
	 * Looked up lazily by the progress code and the position broadcasts, and toggled by blinker.
	 */
	private TextView currentTimeView;
	private boolean blinkOn = false;
	/**
	 * True for expandable playlists; decides whether the options menu keeps the refresh item. It
	 * is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Last status line shown, kept so onCreate can show it again after recreation.
	 */
	private String statusText;
	private boolean ringtoneAllowed = false;
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private LoadTask cacheListing;
	private int toolbarSwatch;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	private boolean playlistExpandable;

	/**
	 * The refresh item of the current options menu, or null when the menu has none. The spinner
	 * methods act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the menu item exists, so that
	 * onCreateOptionsMenu can start it later; it is saved across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * True while dialog 2 shows track info; OK or cancel clears it, and onCreate uses it to force
	 * a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched for dialog 3; it is saved as a Parcelable so a recreated
	 * screen can resume the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask pendingTask;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Vertical scroll of the description, saved in onSaveInstanceState and applied when dialog 2
	 * is prepared again.
	 */
	int trackInfoScrollY;
	private boolean shareMenuShown = false;
	private boolean shareEnabled = false;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioCacheServiceReceiver cacheServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The layout is fixed in setContentView; onCreate looks the RecyclerView up and attaches a
	 * vertical LinearLayoutManager.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the limit as
	 * MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.action.LOAD", null, this, Podcast20434_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20434_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Builds share text of the form title (album, artist, date) uri from whichever parts are
	 * non-empty. For example, title T, artist A, no album and date D give "T (A, D') uri", where
	 * D' is the formatted date.
	 */
	private String buildTrackLabel(AudioItem track) {
		String label = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String date = track.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// The parsed Date is dereferenced directly and shown as an abbreviated
							// date with no time.
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				label = title;
				if (label.length() > 0) {
					label += " ";
				}
				label += track.uri;
			} else {
				// Without a title the label is just the uri; a null track leaves it empty before
				// wrapping.
				String itemPath = track.uri;
				if (itemPath != null && itemPath.length() > 0) {
					label = track.uri;
				}
			}
		}
		// The built text becomes the argument of the listening_to format string.
		label = getString(R.string.listening_to, label);
		return label;
	}

	/**
	 * True only when a player is bound and its playlist matches this one by isSamePlaylist. The
	 * prev and next buttons and AudioServiceReceiver use it to choose between commanding the
	 * service and acting locally.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so no
	 * check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
	 * having no radio.
	 */
	private boolean hasCellularRadio() {
		boolean hasCellular = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int deviceType = manager.getPhoneType();
			if (deviceType == TelephonyManager.PHONE_TYPE_NONE) {
				hasCellular = false;
			}
		}
		return hasCellular;
	}

	/**
	 * Stores the request first, because the permission and dialog callbacks only see the request
	 * code and must find the track in the fields. If storage access is granted, the sound is set
	 * at once; otherwise the request either shows a rationale dialog or asks the system directly.
	 */
	private void startRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// The storage permission is checked at runtime; onRequestPermissionsResult finishes the
		// request once the user answers.
		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The positive button reuses the stored code, so the answer
								// arrives in onRequestPermissionsResult under 1, 2 or 3.
								ActivityCompat.requestPermissions(Podcast20434.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message, yesNoListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Codes map 1 to ringtone, 2 to notification and 3 to alarm. Any other code sets
			// nothing but still clears the pending pair.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Yes and No share one listener, which tells them apart by the which argument. A back press
	 * reaches cancelListener instead.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, yesNoListener)
			.setNegativeButton(android.R.string.no, yesNoListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * On Yes the system write-settings screen opens for this package with request code 50.
	 * onActivityResult rechecks access and resumes with the stored pair; No or cancel drops the
	 * request.
	 */
	private void requestWriteSettingsThen(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS needs the package: uri so the settings
						// screen opens on this app's own toggle.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(message, yesNoListener, cancelListener);
	}

	/**
	 * Fills the long-press menu for one row. Every item uses the row position as its id and the
	 * action as its group. Remote tracks that aren't cached get download, cancel, stream, pause,
	 * stop and rewind entries from their cache status. Local or cached tracks get play, pause,
	 * stop and rewind from the playlist state, plus delete when cached. With the cache service
	 * unbound, only the share entry can be added.
	 */
	@Override
	public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (cacheService != null) {
					// Here isPlaying means the row is the current track of the playlist loaded in
					// the service, not that audio is running.
					boolean isPlaying = false;
					if (audioService != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrent(position)) {
								isPlaying = true;
							}
						}
					}
					// The remote branch needs a track that is remote, not a local file, and not
					// yet cached; everything else goes to the playback branch.
					if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
						String fromUri;
						if (downloadEnabled) {
							fromUri = item.uri;
							boolean downloadNeeded = false;
							if (cacheService != null) {
								CacheItem.CacheState status = cacheService.getStatus(fromUri);
								// Download is offered unless the entry is already queued,
								// downloading, downloaded or playing.
								downloadNeeded = status != CacheItem.CacheState.QUEUED
									&& status != CacheItem.CacheState.DOWNLOADING
									&& status != CacheItem.CacheState.DOWNLOADED
									&& status != CacheItem.CacheState.PLAYING;
							}
							if (downloadNeeded) {
								// While the entry is streaming only plain download is offered, not
								// download-and-play.
								if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
									menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, position, 0, R.string.audio_context_menu_download);
							}
						}
						{
							fromUri = item.uri;
							boolean isDownloading = false;
							if (cacheService != null) {
								if (cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING) {
									isDownloading = true;
								}
							}
							if (isDownloading) {
								menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
							}
						}
						fromUri = item.uri;
						// Streaming is offered unless the entry is already streaming, downloading,
						// downloaded or playing.
						boolean streamNeeded = false;
						if (cacheService != null) {
							CacheItem.CacheState status = cacheService.getStatus(fromUri);
							streamNeeded = status != CacheItem.CacheState.STREAMING
								&& status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED
								&& status != CacheItem.CacheState.PLAYING;
						}
						if (streamNeeded) {
							menu.add(14, position, 0, R.string.audio_context_menu_stream);
						}
						// Pause needs the current row and a playing service; stop also appears
						// while paused.
						if (isPlaying && audioService.isPlaying()) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						// Rewind appears when the service position is past 0 for the current row,
						// or when the cache holds saved progress above 0 for any other row.
						if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
							if (audioService != null) {
								if (audioService.getPosition() > 0) {
									menu.add(18, position, 0, R.string.audio_context_menu_rewind);
								}
							}
						} else {
							if (cacheService.getProgress(item.uri) > 0) {
								menu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						// Local and cached rows read the playlist's own playback state instead of
						// asking the service.
						AudioService.PlaybackState playbackState = playlist.state;
						if (isPlaying) {
							// For the current row: play unless already Playing, pause while
							// Playing or Preparing, stop unless Stopped.
							if (playbackState != AudioService.PlaybackState.Playing) {
								menu.add(15, position, 0, R.string.audio_context_menu_play);
							}
							if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
								menu.add(16, position, 0, R.string.audio_context_menu_pause);
							}
							if (playbackState != AudioService.PlaybackState.Stopped) {
								menu.add(17, position, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null) {
								if (audioService.getPosition() > 0) {
									menu.add(18, position, 0, R.string.audio_context_menu_rewind);
								}
							}
						} else {
							menu.add(15, position, 0, R.string.audio_context_menu_play);
							if (cacheService.getProgress(item.uri) > 0) {
								menu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}
						// Delete is offered only for tracks the cache reports as cached.
						if (item != null && cacheService.isCached(item.uri)) {
							menu.add(19, position, 0, R.string.audio_context_menu_delete);
						}
					}
				}
				// Share is added for any valid row, independent of the cache service.
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id with the row position in the item id. An id of -1 and unknown
	 * groups go to the superclass. Every handled group returns true, even when its guards stop it
	 * from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos != -1) {
			Intent sendIntent;
			int group = item.getGroupId();
			switch (group) {
				// Group 6 keeps the track in pendingItem and shows dialog 3, whose onPrepareDialog
				// starts the info fetch.
				case 6:
					// track info
					if (playlist != null) {
						AudioItem selected = playlist.getItem(pos);
						if (selected != null) {
							pendingItem = selected;
							showDialog(3);
						}
					}
					break;
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound, each gated
				// by its allowed flag. When write-settings access is missing, they detour through
				// the system settings screen first.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							startRingtoneWithPermission(1, pos);
						} else {
							requestWriteSettingsThen(1, pos);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							startRingtoneWithPermission(2, pos);
						} else {
							requestWriteSettingsThen(2, pos);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							startRingtoneWithPermission(3, pos);
						} else {
							requestWriteSettingsThen(3, pos);
						}
					}
					break;
				// Shares the row's label as plain text; a missing playlist or row shows an error
				// toast and nothing is sent.
				case 4:
					if (shareEnabled) {
						sendIntent = null;
						if (playlist != null) {
							AudioItem selected = playlist.getItem(pos);
							if (selected != null) {
								String text = buildTrackLabel(selected);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Download-and-play hands the cache service a play PendingIntent with a fresh
				// request code as its autoplay intent. When the cache service isn't bound, the
				// same request goes out as a DOWNLOAD service intent with AUTOPLAY set.
				case 11:
					// download and autoplay
					if (playlist != null) {
						AudioItem selected = playlist.getItem(pos);
						if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							// The track's title is passed as the play intent's TITLE extra.
							PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, pos, selected.title, requestCode);
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.downloadFile(selected.uri, false, true, autoPlayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selected.uri);
									downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast20434");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// download without autoplay
					if (playlist != null) {
						AudioItem selected = playlist.getItem(pos);
						// Live streams and local tracks are not downloaded; the unbound path sends
						// AUTOPLAY false.
						if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selected.uri, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem track = playlist.getItem(pos);
							if (track != null) {
								cacheService.cancelDownload(track.uri);
							}
						}
					}
					break;
				// Stream and play both go through playTrack, which resumes from the saved cache
				// progress.
				case 14:
				case 15:
					playTrack(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20434");
					break;
				// Pause and stop act only when the row is the current track of the playlist loaded
				// in the service. The command is a service intent built from the action name the
				// service reports.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (playlist.isCurrent(pos)) {
									audioService.playerType = 2;
									audioService.setActive(true);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (playlist.isCurrent(pos)) {
									audioService.playerType = 2;
									audioService.setActive(true);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;
				// Rewind seeks the player to 0 and clears saved progress for the current track.
				// For any other row it only resets the saved progress, which needs the cache
				// service.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(pos), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(pos), 0);
							changed = true;
						}
						// The list repaints only when one of the two paths ran.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// delete downloaded item from cache
					if (playlist != null) {
						AudioItem selected = playlist.getItem(pos);
						if (selected != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selected.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selected.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Podcast20434_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. resultCode is ignored and access is
	 * rechecked directly; the stored request resumes only when both pending values are set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						startRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the repeat indicator; each service command is a
	 * startService call with the action name the service reports.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts at its current index, or 0
				// with no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20434");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next command the service only while it plays this playlist. Otherwise
				// they just move the local cursor and repaint.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast20434.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast20434.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String title = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String title = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a null mode or a
				// missing playlist counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String title = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, title);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						title = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, title);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						title = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, title);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores its enum name under
	 * REPEAT_MODE in the named preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// commit writes synchronously on the calling thread.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null) {
				if (message.length() > 0) {
					// One Toast is reused, so quick taps replace the message instead of queueing
					// several; a null or empty message shows none.
					if (toast == null) {
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					}
					if (toast != null) {
						toast.setText(message);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Restores dialog and flag state from the bundle and reads the autoplay track only on a fresh
	 * start. It then chooses how to get the playlist. If the manager isn't busy, an expandable
	 * playlist is loaded from its saved file, while a fixed one is built from resource arrays and
	 * shown at once. If the manager is busy, only the spinner is restarted.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20434_activity_title);
		// The RecyclerView comes from the layout set in setContentView, which the superclass's
		// onCreate is expected to have applied.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// themeColor is filled only while still -1.
		if (themeColor == -1) {
			themeColor = ActivityHelper.getActivityIndex(this);
		}
		// hasPending records a track info fetch interrupted by recreation; it forces a fresh
		// playlist load below.
		boolean hasPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a first launch, so a recreated screen doesn't start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;		
		// Only when the manager isn't already loading or expanding is a new request started, so a
		// rotation doesn't queue a second load.
		if (!Podcast20434_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20434_track_types, R.array.Podcast20434_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Showing or pending track info
				// passes 0 instead.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || hasPending) {
					maxAge = 0;
				}
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast20434/podcast_playlist_20";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast20434_track_files, R.array.Podcast20434_track_titles, R.array.Podcast20434_track_descriptions, R.array.Podcast20434_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				trackBuilder.shuffleMode = getPlaylistOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20434_Episode";
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// A fresh start while the manager is busy recomputes the flags; a recreated screen
				// keeps the saved ones.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20434_track_types, R.array.Podcast20434_track_files);
			}
			// The spinner only records progressStartPending at this point, because the options
			// menu doesn't exist yet.
			if (Podcast20434_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
		// The current display rotation is kept in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * The inflated track info layout from onCreateDialog, which onPrepareDialog fills and
	 * onSaveInstanceState reads the scroll from.
	 */
	private View trackInfoView;
	private int lastRotation = -1;
	/**
	 * Text for dialog 2's sections, set by showTrackInfo and kept across recreation under the
	 * TrackInfo keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of the last live stream whose info fetch failed or came back empty. The fetch callbacks
	 * write it and onPrepareDialog reads it, hence volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * True for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml "u1",
	 * path "u1" gives false and empty info is shown without fetching.
	 */
	private boolean isNewBadHtml(String newBadHtml) {
		return (newBadHtml != null && !newBadHtml.equals(lastBadHtml));
	}

	/**
	 * Dialog 2 shows the track info layout, and OK or cancel clears showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog whose cancel aborts the fetch. The managed-dialog API
	 * builds each id once, then calls onPrepareDialog before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(Podcast20434.this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					);
				return builder.create();
			case 3:
				ProgressDialog progress = new ProgressDialog(Podcast20434.this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// removeDialog discards the cached dialog so the next showDialog(3)
							// builds a fresh one. A cancel with no task running leaves it cached.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					}
				);
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds the options menu from podcast_list_options_menu and prunes the share and refresh
	 * items by the flags below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item stays, pinned to the action bar with its icon, only when shareMenuShown
		// is set; otherwise it is removed.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists, and its reference is kept for the
		// spinner; a spinner requested before the menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshSpinner();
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
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
	}

	/**
	 * Cancels any running info fetch and drops the player reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items set processed and may set an intent, which is launched only after the switch. Anything
	 * left unprocessed goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		Intent intent = null;
		int menuId = item.getItemId();
		switch (menuId) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (isCurrent && trackIndex != -1) {
						// Go-to-current-track opens the episode screen only when the service plays
						// this playlist and a current index exists; otherwise a toast appears.
						intent = new Intent(this, Podcast20434_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						// The playlist is published through the manager's static slot alongside
						// the index extra.
						Podcast20434_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (intent == null) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;
			// Share text prefers the service's now-playing text followed by its current item's
			// uri. The text is skipped when empty or equal to the no_track placeholder.
			case R.id.share:
				String text = "";
				// Without an active service, the playlist's current track label is used; if all is
				// empty, a generic listening_to line with the activity title.
				if (audioService != null && audioService.isActive()) {
					boolean hasTitle = false;
					String title = audioService.getNowPlayingText();
					if (title != null) {
						if (title.length() > 0) {
							if (!title.equals(getString(R.string.no_track))) {
								hasTitle = true;
							}
						}
					}
					if (hasTitle) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item2.uri;
					}
				} else {
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							AudioItem item2 = playlist.getCurrentItem();
							text = buildTrackLabel(item2);
						}
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				processed = true;
				break;
			// The scroll position is saved first, because the reload ends in refreshAdapter, which
			// scrolls back to the stored index.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast20434");
				processed = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				processed = true;
				break;
		}
		// A handled item starts its intent only when one was set; go-to-current-track may leave it
		// null after showing its toast.
		if (!processed) {
			processed = super.onOptionsItemSelected(item);
		} else {
			if (intent != null) {
				startActivity(intent);
			}
		}
		return processed;
	}

	/**
	 * Saves the scroll row, playback state and current index each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Fills the managed dialogs just before they show. For dialog 2 it fills each section; for
	 * dialog 3 it starts the fetch whose result ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							String text = trackInfoTitle;
							String defaultText = getString(R.string.track_has_no_title);
							// An empty or missing title falls back to the track_has_no_title
							// string.
							if (text != null && text.length() > 0) {
								text = trackInfoTitle;
							} else {
								text = defaultText;
							}
							titleTextView.setText(text);
						}

						// Artist, album, year, stream details and description each show their
						// heading, divider and text only when the text is non-empty; otherwise all
						// three are GONE.
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// The scroll is posted so it runs after layout, when the
									// description's height is known; it restores trackInfoScrollY.
									scroll.post(new Runnable() {
										@Override
										public final void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// Live streams fetch station details with RemoteTrackInfoTask unless the uri
				// already failed. Assets read metadata from an opened asset file descriptor. Other
				// tracks read metadata from their uri.
				final AudioItem item = pendingItem;
				if (item != null) {
					String path = item.uri;
					// A live stream whose uri already failed opens the dialog with empty info
					// instead of fetching again.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(path)) {
							pendingItem = item;
							RemoteTrackInfoTask.DownloadListener callback = new RemoteTrackInfoTask.DownloadListener() {
								@Override
								public final void onStreamInfo(StreamInfo info) {
									// A null or empty result is recorded as bad so the uri isn't
									// fetched again, and the dialog still opens with empty info.
									if (info == null || info == StreamInfo.empty()) {
										info = StreamInfo.empty();
										lastBadHtml = item.uri;
									} else {
										lastBadHtml = null;
									}
									showTrackInfo(item, info);
								}

								@Override
								public final void onError(String url, int code) {
									// On error the uri is marked bad and the progress dialog is
									// removed on the main thread; no info dialog follows.
									lastBadHtml = item.uri;
									pendingTask = null;
									pendingItem = null;
									if (uiHandler != null) {
										uiHandler.post(
											new Runnable() {
												@Override
												public void run() {
													removeDialog(3);
												}
											}
										);
									}
								}
							};
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							pendingTask = task;
							task.execute(path);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoListener callback = new Podcast20434$16(this, item);
						// Assets are opened here on the calling thread, and only the descriptor
						// goes to the task.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							pendingTask = task;
							try {
								String assetPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// For example, folder "pod" and uri "a.mp3" open "pod/a.mp3"; a
								// null or empty folder opens the uri unchanged.
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(
										new Podcast20434$17(this, item)
									);
								}
							}
						} else {
							StreamMetadataTask task = new StreamMetadataTask(callback);
							pendingTask = task;
							task.execute(path);
						}
					}
				} else {
					if (uiHandler != null) {
						uiHandler.post(
							new Podcast20434$18(this)
						);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Called from the fetch callbacks. It clears the pending fetch at once and posts the dialog
	 * swap to the main thread. Artist, album and year are blanked so an earlier track's values
	 * don't carry over.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						String title = "";
						String shoutcast = "";
						if (info != null && info != StreamInfo.empty()) {
							// The line separator is read from System.getProperty, and a blank line
							// separates the episode title from the stream's current song.
							String separator = System.getProperty("line.separator");
							if (info.getSongTitle().length() > 0) {
								title = item.title + separator + separator + info.getSongTitle();
							} else {
								title = item.title;
							}
							String status = "";
							// Any nonzero status counts as online.
							if (info.status != 0) {
								status = getString(R.string.metadata_status_online);
							} else {
								status = getString(R.string.metadata_status_offline);
							}
							// The stream block has five lines: status, current and unique
							// listeners, peak, maximum and bitrate.
							shoutcast =
								status + separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							title = item.title;
						}
						trackInfoTitle = title;
						trackInfoShoutcast = shoutcast;
						// Artist, album and year stay empty for every track, so onPrepareDialog
						// hides those sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						String path = item.uri;
						isNewBadHtml(path);
					}
				}
			);
		}
	}

	/**
	 * Go-to-current-track is visible only when the service plays this playlist and a current index
	 * exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isCurrent && trackIndex != -1) {
					visible = true;
				}
			}
			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a ringtone request with the stored track index. A denial, or an empty result array
	 * from an interrupted request, does nothing. The pending pair is cleared for every request
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Only the first result is checked, since each request asks for the single storage
				// permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When an expandable playlist is shown again, an EXPANDED status re-expands through the
	 * manager and a SAVED one reloads the file with the one-day limit; other statuses leave the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast20434_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate, including LastBad7Html. The scroll offset is
	 * read from the live dialog view only while it shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Without a visible dialog, no TrackInfoScrollY key is written and onCreate reads it back
		// as 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * On connect it takes the service from the WeakBinder's reference, selects the shared
	 * audio_cache.dat and preloads this podcast's cache file. It then gives the service to the
	 * adapter and starts a CacheSyncTask. On disconnect it clears the bound flag, cacheListing and
	 * the adapter link, while cacheService keeps its reference until onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((WeakBinder)binder).reference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast20434_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListing = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((LoadTask)null);
			}
		}
	};
	/**
	 * Each run flips currentTimeView between visible and invisible, so repeated runs make the time
	 * label blink; nothing happens before the view is looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service position in milliseconds to the seek bar and time label, showing 0:00
	 * when the position is -1. It reschedules itself every 1000 ms only while playing, so it stops
	 * on pause or stop and must be posted again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					// -1 from getPosition means no known position; the seek bar still receives it
					// as is.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						if (currentTimeView == null) {
							currentTimeView = (TextView)Podcast20434.this.findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(FormatUtils.formatDurationMillis(seekPos));
						}
					} else {
						seekBar.setProgress(seekPos);
						if (currentTimeView == null) {
							currentTimeView = (TextView)Podcast20434.this.findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					// The repeat is posted on the seek bar, so it runs on the main thread through
					// the view's handler.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Once the player binds, this screen and the service settle on one playlist, a cache sync
	 * runs, and any deferred autoplay starts. The menu is then rebuilt, since go-to-current-track
	 * depends on the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((WeakBinder)binder).reference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist and isSamePlaylist matches it, this
				// activity adopts the service's instance. The list then shows the service's live
				// current index and playback state. If the service has no playlist, or an empty
				// one, the activity's own playlist is handed over instead.
				if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(loadedPlaylist)) {
						// adopt the service's copy of this playlist
						playlist = loadedPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(loadedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// A new sync task runs on every player bind, because current-track marks depend on
				// the service state.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// The intent's track wins over autoPlayPending; either is used at most once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Returns SEQUENTIAL, which each playlist built or received here takes as its shuffle mode.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Moves the playlist cursor, then plays only when the adapter has an item at that index and
	 * the player is bound.
	 */
	private void playTrack(int trackIndex) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast20434.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				// A saved cache position of 0 or more is sent as SEEK_TO so playback resumes where
				// it stopped.
				int seekTo = cacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Clearing trackTitleView makes setStatusText look the view up again.
			trackTitleView = null;
			// If the service isn't marked bound yet, the same intent is also used to bind, and the
			// connection callback takes over.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The playlist travels through the manager's static slot, not the intent, so it is set before
	 * startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.action.SAVE", null, this, Podcast20434_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20434_playlist.json");
		// setCurrentPlaylist runs before the SAVE intent is sent.
		Podcast20434_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use, or else swaps in the new playlist and the cache service,
	 * then restores the saved scroll row. A pending autoplay starts only when the player is
	 * stopped, or paused on a different playlist, so a paused episode of this list isn't replaced.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast20434));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheService(cacheService);
				}
			}
		}
		// Each call scrolls to the stored index, so saveListPosition has to run before any reload.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// autoPlayTrackIndex is cleared after this check whether or not the track was
				// started.
				if ((audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (autoPlayPending) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if ((audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))) {
						playTrack(0);
					}
				} else {
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Podcast".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Publishes a playlist built with this screen's name and modes but no tracks through the
	 * manager's static slot. It then asks the manager to fill it from the four resource arrays and
	 * save the result to the JSON file.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20434_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast20434/podcast_playlist_20";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20434_Episode";
		// Manual expand mode, repeat OFF and the episode activity name must match what onCreate
		// builds for a fixed playlist.
		Podcast20434_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20434_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20434_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20434_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20434_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20434_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshSpinner();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request in progressStartPending for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		progressStartPending = pending;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * The text is kept for saving even when the title view can't be found.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF, sync it to
	 * the service and refresh the list; LOADED also saves it back. NOT_LOADED starts an expansion,
	 * and EXPANDED or ERROR_EXPANDING stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlaying is computed before the playlist is replaced. It is true when the
				// service has no playlist or holds the old one, and in that case the service takes
				// the new one.
				boolean isPlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						isPlaying = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist newPlaylist = Podcast20434_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						isPlaying = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist newPlaylist = Podcast20434_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that isn't a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service plays this playlist. STATE_CHANGED
	 * repaints all rows, POSITION_CHANGED moves the seek bar and label, and ERROR shows the
	 * message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action is read first, but this check makes the receiver ignore every action
			// while another playlist plays.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				// populate playlist's track state view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent and is formatted as a duration in
				// milliseconds.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					if (currentTimeView == null) {
						currentTimeView = (TextView)Podcast20434.this.findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatDurationMillis(pos));
					}
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				// The error replaces the track title line and is saved as statusText.
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts. STATUS_CHANGE repaints, and DELETED shows a toast only for uris in
	 * this playlist. LOADED of either cache file reruns the sync and repaints, and ERROR shows a
	 * non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// repaint
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (path != null) {
					if (path.length() > 0) {
						if (playlist != null) {
							playlist.indexOfUri(path);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted uri belongs to this playlist.
				String path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (path != null) {
					if (path.length() > 0) {
						if (playlist != null) {
							int itemIndex = playlist.indexOfUri(path);
							if (itemIndex != -1) {
								String msg = getString(R.string.downloaded_file_deleted);
								Toast.makeText(Podcast20434.this, msg, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast20434_cache.dat")) {
						// Loading either file can change entries, so reconciliation runs again.
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (message != null) {
					if (message.length() > 0) {
						Toast.makeText(Podcast20434.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// hands a freshly loaded playlist to the audio service, keeping the track it is playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Acts only with a bound service. If the service's playlist isn't this screen's playlist
		// and isn't the same playlist as newPlaylist, the service is left alone. Otherwise the
		// service's current item is located in newPlaylist, and that index and the playback state
		// are copied over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The index is tried first, then identity, then uri. For example, the service
					// plays X at 3, but the reload added an episode at the top; index 3 holds
					// another item, so indexOf finds X at 4.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service already had a playlist, even
				// if the index search above was skipped.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// A service with no playlist receives newPlaylist directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reads listIndex from this activity's private preferences, 0 when absent.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's state name and its current index, written
	 * synchronously with commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example an empty list, is stored as row 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The state is stored by enum name.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Needs external storage mounted and refuses live streams. The item and the playlist folder go
	 * to SetRingtoneService, which answers with a RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Each failure path shows a toast naming the sound type or the missing item.
		boolean mounted = isExternalStorageMounted();
		if (mounted) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Podcast20434.this, message, Toast.LENGTH_LONG).show();
					} else {
						boolean allowed = true;
						// On devices with no phone radio, only the ringtone type is refused.
						// Notification and alarm sounds are still allowed.
						if (!hasCellularRadio()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								allowed = false;
							}
						}
						// The item is sent as a Parcelable extra together with the folder and the
						// RingtoneManager type.
						if (allowed) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Podcast20434.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Podcast20434.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast20434.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Podcast20434.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int titleId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				titleId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				titleId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				titleId = R.string.alarm_sound;
				break;
			default:
				// Any other type throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String title = getString(titleId);
		return title;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports a different state.
	 */
	private static boolean isExternalStorageMounted() {
		boolean isMounted = Environment.MEDIA_MOUNTED
			.equals(Environment.getExternalStorageState());
		return isMounted;
	}

	/**
	 * -1 means no swatch, and the previous one is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int activityIndex) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds the player and cache services once; the Pending flags stop a second bind before the
	 * first connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// The player is bound with a START intent for player type 2 and BIND_AUTO_CREATE, which
		// creates the service if needed.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is also started, so it keeps running after onStop unbinds it.
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast20434_cache.dat");
		}
		// The receivers are registered on the local broadcast manager only when not already
		// registered, matching the unregistering in onStop.
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast20434.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Reverses onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved if the manager reports it unsaved.
		if (playlistExpandable) {
			if (!Podcast20434_PlaylistManager.isSaved(this)) {
				savePlaylist();
			}
		}
		// The sync task is cancelled before the services are unbound, and its loop checks
		// isCancelled on each track.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in flight.
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((LoadTask)null);
		}
		// requestSave runs before cacheService is cleared below, so it receives the bound
		// instance, or null if the service never connected.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Negative indexes are ignored. The episode screen opens through an IntentLauncher handed to
	 * AdHelper.showInterstitial.
	 */
	@Override
	public final void onEpisodeClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast20434_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen's playlist is published through the manager's static slot; CLEAR_TOP
		// removes activities above an existing episode screen instead of stacking another.
		Podcast20434_PlaylistManager.setCurrentPlaylist(playlist);
		IntentLauncher launcher = new IntentLauncher(this, intent);
		AdHelper.showInterstitial(this, launcher);
	}

}
