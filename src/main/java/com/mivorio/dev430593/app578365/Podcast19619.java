/*
 * Shows the episode list of one podcast in a RecyclerView and controls playback by sending action
 * intents to AudioService, while also binding to it and to AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Podcast19619_PlaylistManager to load
 * the saved JSON file. PlaylistManagerReceiver then takes the loaded or expanded playlist, hands
 * it to the audio service and refreshes the adapter. onStart binds both services and registers
 * four local broadcast receivers, and onStop undoes each of those steps, so the two methods must
 * stay paired. CacheSyncTask brings each episode's cache state in line with the player, and
 * ringtone actions pass through write-settings and storage permission steps, with the chosen
 * action held in pendingGroup and pendingItem.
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

/**
 * The activity is its own click listener for the player buttons and its own listener for the
 * adapter's episode clicks and context menus. setupAdapter passes this as all three listener
 * arguments of PlaylistAdapter.
 */
public class Podcast19619 extends MivorioActivity implements
View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener
{
	/**
	 * Shared by every instance because it is static; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static MivorioActivity.NavigationChecker parentNavigator = new MivorioActivity.NavigationChecker();

	/**
	 * Gates the download and download-and-play entries in onCreateEpisodeMenu; as a static boolean
	 * it starts false.
	 */
	private static boolean downloadEnabled;
	
	/**
	 * Created in the constructor; onStart and playTrack bind with it, and onStop unbinds it.
	 */
	private ServiceConnection audioConnection;
	/**
	 * True when the track resource arrays describe an expandable playlist. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it, and it is kept in the saved
	 * instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once both the playlist and the audio service are ready; whichever
	 * of onServiceConnected or setupAdapter acts on it clears it, so it fires at most once.
	 */
	private boolean needsPlayOnLoad;
	/**
	 * Wraps the play intent in a service PendingIntent. notifyId is used as the request code
	 * because extras are not part of PendingIntent matching, so reusing a code with an equal
	 * intent would return an earlier PendingIntent with that one's extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int notifyId) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, notifyId, intent, 0);
	}
	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist is given, the manager's action prefix and the title only when it is
	 * non-empty. It also attaches a PendingIntent that runs the manager's load of the saved
	 * playlist JSON.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the value this activity uses every time it talks to AudioService, both
		// in extras and in the playerType field.
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast19619_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", trackTitle);
		}
		Intent loadIntent = Podcast19619_PlaylistManager.createLoadIntent(context, "Podcast19619_playlist.json");
		// A fresh request code from RequestCodes.next() keeps this nested load PendingIntent apart
		// from other PendingIntents built with the same load intent.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Whether the refresh menu item is kept; set for expandable playlists and kept across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Held only while the refresh action is in the menu; startRefreshSpinner and
	 * stopRefreshSpinner expand or collapse it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
	 * refreshItem is found.
	 */
	private boolean refreshInProgress;
	/**
	 * The playlist on screen. Manager broadcasts replace it, and onServiceConnected swaps in the
	 * service's own copy when both describe the same playlist, so the activity and the service
	 * then share one object.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private LoadTask cacheSnapshot;
    

	/**
	 * Created in the constructor; bound in onStart with BIND_IMPORTANT and unbound in onStop.
	 */
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	/**
	 * Set when onStart starts and binds the cache service, before the connection arrives; onStop
	 * unbinds when either this or cacheBound is set.
	 */
	private boolean cacheStarted;
	/**
	 * The most recent cache sync run; each new run replaces the reference, and onStop cancels the
	 * one held here.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheService audioCacheService;

	/**
	 * The four receivers are registered in onStart only while null and are unregistered and nulled
	 * in onStop, so each start registers each receiver once.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Filled in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Scroll offset of the track info dialog; read from the dialog in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the content of dialog 2. showTrackInfo or the track info callback fills
	 * them, and they are saved in the instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details dialog 3 is fetching; it is saved as a Parcelable so a fetch in
	 * progress survives recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata fetch; cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri of the last live stream whose info fetch ended with error code -3 or -1; dialog 3 then
	 * shows empty stream info for that uri instead of fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * Reused so that repeat-mode messages shown in quick succession replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;
	private TextView trackTitleView;
	/**
	 * The last error text shown in the title view; kept across recreation and shown again in
	 * onCreate.
	 */
	private String statusText;
	private boolean retainingConfig;
	boolean showingTrackInfo;
	private View trackInfoView;
	
	/**
	 * Each allow flag gates one group of context menu actions: ringtone (1), alarm (3),
	 * notification (2) and share (4). All start false.
	 */
	private boolean allowRingtone = false;
	private boolean allowAlarm = false;
	private boolean allowNotification = false;

	private boolean allowShare = false;
	private boolean showShareAction = false;

	/**
	 * True between onServiceConnected and the next disconnect or onStop; the option and click
	 * handlers test audioService itself for null, not this flag.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call that has not yet connected, so onStart does not bind twice and
	 * onStop still unbinds a binding that never connected.
	 */
	private boolean audioBindRequested = false;
	/**
	 * -1 means not yet computed; onCreate fills it from ActivityHelper.getActivityIndex and it is
	 * passed to getActivityTitle for share text.
	 */
	int themeColor = -1;
	private int toolbarColor;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to that thread's looper; used to run
	 * dialog updates and toasts from task callbacks.
	 */
	private final Handler handler = new Handler();

	private Blinker blinkTask;
	private Runnable progressUpdater;
	private int pendingWindowFlags = -536870913;
	private int pendingLayoutFlags = -536870913;
	/**
	 * The ringtone action being carried through permission dialogs: group 1 ringtone, 2
	 * notification, 3 alarm, and -1 for none. The group is also used as the permission request
	 * code so onRequestPermissionsResult can map the answer back.
	 */
	private int pendingGroup = -1;
	private int pendingItem = -1;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; the first
	 * place that sees both playlist and service ready plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Builds the service connections and runnables here, because they depend only on fields and
	 * not on views that onCreate has yet to inflate.
	 */
	public Podcast19619 () {
		audioConnection = new ServiceConnection() {
			// Adopts the bound audio service and reconciles playlists. If the service has none or
			// an empty one, it gets ours; if it holds the same playlist, ours is replaced by its
			// copy so the list shows its current index and state. Then cache sync runs and any
			// pending autoplay is started.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder must be a WeakBinder, or this cast throws; the referenced service may
				// be gone, which the null check below covers.
				Podcast19619.this.audioService = (AudioService) ((WeakBinder) service).reference.get();
				Podcast19619.this.serviceBound = true;
				if (playlist != null && audioService != null) {
					Playlist audioListCopy = audioService.getPlaylist();
					if (audioListCopy == null || audioListCopy.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					} else {
						if (playlist.isSamePlaylist(audioListCopy)) {
							playlist = audioListCopy;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioListCopy);
							}
						}
					}
					// Rerun now so cache states reflect the current item and play state of the
					// service just connected.
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					// autoPlayTrack wins over needsPlayOnLoad; both are cleared here so a later
					// setupAdapter call does not start playback a second time.
					if (autoPlayTrack >= 0) {
						Podcast19619.this.playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						needsPlayOnLoad = false;
					} else if (needsPlayOnLoad) {
						playTrack(0);
						needsPlayOnLoad = false;
					}
				}
				// Rebuilding the menu recomputes goto_current_track's visibility in
				// onPrepareOptionsMenu now that the service is known.
				supportInvalidateOptionsMenu();
			}

			// Only the flag is cleared; the audioService reference stays until onDestroy.
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Podcast19619.this.serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			// Adopts the cache service, points it at the shared cache file and preloads this
			// podcast's file, gives it to the adapter and starts a cache sync.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				Podcast19619.this.audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
				Podcast19619.this.cacheBound = true;
				// These two file names are the ones the LOADED broadcast handler checks before
				// rerunning the sync.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast19619_cache.dat");
				if (audioService != null) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						audioService.setActive(true);
					}
				}
				// recyclerView is set in onCreate, which runs before onStart binds, so it is
				// non-null here.
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheService(audioCacheService);
				}
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
			}

			// Drops the cache snapshot and detaches the adapter from the cache so rows stop
			// reading a service that is gone.
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheSnapshot = null;
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheService((LoadTask)null);
				}
			}
		};

		// Each run shows or hides the current-time text and flips blinkVisible, so successive runs
		// alternate visible and invisible.
		blinkTask = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		progressUpdater = new Runnable() {
			// Copies the player position into the seek bar and time text. A position of -1 means
			// none and shows "0:00". It reschedules itself every 1000 ms on the seek bar only
			// while the service is playing, so it stops by itself on pause or stop.
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					String duration;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						duration = FormatUtils.formatDurationMillis(position);
					} else {
						// SeekBar keeps progress within its range, so -1 lands at 0.
						seekBar.setProgress(position);
						duration = "0:00";
					}
					// Looked up lazily because onStop and other paths leave the view reference
					// empty.
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(duration);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}
	
	/**
	 * Builds the "listening to" text as title, then album, artist and date in parentheses, then
	 * the uri. For example, title "T", artist "R", no album and no date give "T (R) " followed by
	 * the uri. With no title only the uri is used, and a null item yields the listening_to string
	 * with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
			String title = audioItem.title;
			boolean hasTitle = title != null && title.length() > 0;
			// Without a title the uri stands alone, or an empty string when the uri is also empty.
			if (!hasTitle) {
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					title = audioItem.uri;
				} else {
					title = "";
				}
				s = title;
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// DateParser.parse must return a date here, since getTime is called on
							// its result without a check.
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, d.getTime(),
							DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				s = title + audioItem.uri;
			}
		}
		return getString(com.mivorio.dev430593.app578365.R.string.listening_to, s);
	}

	/**
	 * Stores the selection, then makes sure storage write permission is granted. It shows a
	 * rationale dialog when Android asks for one, otherwise requests the permission directly. With
	 * permission already held it maps group 1, 2 or 3 to a ringtone type and applies it at once,
	 * and any other group just clears the selection.
	 */
	private void startRingtoneAction(final int pendingGroup, final int pendingItem) {
		this.pendingGroup = pendingGroup;
		this.pendingItem = pendingItem;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast19619.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									Podcast19619.this.pendingGroup);
							break;
						// The negative button, and any other button, abandon the pending action.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Podcast19619.this.pendingGroup = -1;
							Podcast19619.this.pendingItem = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Podcast19619.this.pendingGroup = -1;
						Podcast19619.this.pendingItem = -1;
					}
				};
				showPermissionDialog(getString(com.mivorio.dev430593.app578365.R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// No rationale is needed, so the system dialog is requested straight away with the
				// group as the request code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingGroup);
			}
		} else {
			switch (pendingGroup) {
			case 1:
				setAsRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingGroup = -1;
			this.pendingItem = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON file if it is no older than maxAge
	 * milliseconds. PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED leads to
	 * expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.action.LOAD", null, this, Podcast19619_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19619_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * Clears the pending fetch at once, then posts the dialog work to the handler. When a live
	 * stream has a song title, the title becomes the item title, two line separators and that song
	 * title. The stream section lists online or offline (nonzero status means online), current and
	 * unique listeners, peak, max and bitrate. It then shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		pendingTrack = null;
		metadataTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by identity and handled like a null result:
					// only the item title, with no stream section.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String trackInfoNewline = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + trackInfoNewline + trackInfoNewline + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						String sOnlineStatus = getString(streamInfo.status != 0 ? com.mivorio.dev430593.app578365.R.string.metadata_status_online :
												com.mivorio.dev430593.app578365.R.string.metadata_status_offline);
						trackInfoShoutcast = sOnlineStatus + trackInfoNewline +
								getString(com.mivorio.dev430593.app578365.R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
								trackInfoNewline +
								getString(com.mivorio.dev430593.app578365.R.string.metadata_peak_listeners, streamInfo.peakListeners) + trackInfoNewline +
								getString(com.mivorio.dev430593.app578365.R.string.metadata_max_listeners, streamInfo.maxListeners) + trackInfoNewline +
								getString(com.mivorio.dev430593.app578365.R.string.metadata_bitrate, streamInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	/**
	 * False for a null uri and for the uri that last failed, true otherwise.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	// True when the cache service has a file on disk for the given cache entry.
	private boolean isCacheFilePresent(String filename) {
		AudioCacheService service = audioCacheService;
		return service != null && filename != null && filename.length() > 0
				&& new File(service.getFilePath(filename)).exists();
	}
	
	/**
	 * Stores the selection and asks the user to allow system settings writes. OK opens the
	 * system's manage-write-settings screen for this package with request code 50, and
	 * onActivityResult resumes from there.
	 */
	private void requestWriteSettingsPermission(final int pendingGroup, final int pendingItem) {
		this.pendingGroup = pendingGroup;
		this.pendingItem = pendingItem;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri points the settings screen at this app's own entry.
					intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
					Podcast19619.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Podcast19619.this.pendingGroup = -1;
					Podcast19619.this.pendingItem = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Podcast19619.this.pendingGroup = -1;
				Podcast19619.this.pendingItem = -1;
			}
		};
		showPermissionDialog(getString(com.mivorio.dev430593.app578365.R.string.write_settings_permission_request), listener, cancelListener);
	}
	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
	 * in the named preferences file with a synchronous commit. A non-empty message is shown in the
	 * reused toast; the options menu passes null and so shows nothing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode rm, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(rm);
		}
		if (playlist != null) {
			playlist.repeatMode = rm;
		}
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Gives a newly loaded playlist to the audio service without losing its place. If the service
	 * holds a different playlist, nothing changes. If it holds an equal-but-distinct copy, the
	 * current index is carried over, matching by item and then by uri. For example, if a new
	 * episode moves the playing item from index 3 to 4, getItem(3) no longer matches, indexOf
	 * finds 4, and the index becomes 4.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioListCopy = audioService.getPlaylist();
			if (audioListCopy != null) {
				Playlist.ensureInitialized();
				// When the service's playlist is equal to the one on screen, the index mapping is
				// skipped and only the playback state is copied.
				if (!audioListCopy.isEqualTo(playlist)) {
					if (!audioListCopy.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = audioListCopy.getCurrentIndex();
					if (currentTrack == -1 ||
							!AudioItem.areSame(
									newPlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if ((currentTrack = newPlaylist.indexOf(currentItem)) == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							// No current item leaves -1, which isValidIndex rejects, so the new
							// playlist keeps its own index.
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new object takes over the service's playback state so the row highlighting
				// stays right after the swap.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	/**
	 * Remembers the text for onSaveInstanceState and shows it in the title view, which is looked
	 * up again after other code clears the reference.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	/**
	 * Plays the given adapter position. It sets the playlist index, hands the playlist to the
	 * service and sends its play action with the track index. A saved cache position of 0 or more
	 * is added as SEEK_TO so playback resumes where it stopped. The service is started before it
	 * is bound, so it keeps running after onStop unbinds.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem =(AudioItem) adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// A negative value means the cache has no saved position for this uri.
				int startPos = audioCacheService.getProgress(audioItem.uri);
				if (startPos >= 0) {
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", startPos);
				}
			}
			startService(intent);
			trackTitleView = null;
			// Binding here triggers onServiceConnected when the service was not yet bound, which
			// also picks up any pending autoplay.
			if (!serviceBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for the ringtone type only, that the
	 * device has telephony. Each failed check shows its own toast. When all pass, the item, folder
	 * and type go to SetRingtoneService.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem;
			if (playlist != null) {
				audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(com.mivorio.dev430593.app578365.R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.mivorio.dev430593.app578365.R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps the three RingtoneManager types to display names for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = com.mivorio.dev430593.app578365.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = com.mivorio.dev430593.app578365.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = com.mivorio.dev430593.app578365.R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(id);
	}
    
    private static String buildAnalyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }
	
	/**
	 * Publishes an empty playlist description with the same name and settings onCreate uses
	 * through the manager's static slot. It then sends EXPAND with the four track resource array
	 * ids and the save flag, and starts the refresh spinner. PlaylistManagerReceiver stops the
	 * spinner on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19619_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast19619/podcast_playlist_5";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19619_Episode";
		Playlist playlistToExpand = builder.build();
		Podcast19619_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev430593.app578365.R.array.Podcast19619_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev430593.app578365.R.array.Podcast19619_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev430593.app578365.R.array.Podcast19619_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev430593.app578365.R.array.Podcast19619_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19619_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	/**
	 * Creates the adapter on first use and otherwise hands it the new playlist and cache service,
	 * then restores the scroll position. It starts a pending autoplay only when the service is
	 * stopped, or paused on a different playlist. A service paused on this same playlist is left
	 * paused, but the request is still cleared.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, com.mivorio.dev430593.app578365.R.layout.podcast_list_row_podcast19619);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}
		restoreScrollPosition();	
		if (playlist != null && (null != audioService)) {
			if (autoPlayTrack >= 0) {
				Playlist audioListCopy = audioService.getPlaylist();
				boolean matches = playlist.isSamePlaylist(audioListCopy);
				// && binds tighter than ||, so a stopped service always qualifies and a paused one
				// qualifies only when the playlists differ.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsPlayOnLoad = false;
			} else if (needsPlayOnLoad) {
				Playlist audioListCopy = audioService.getPlaylist();
				boolean matches = playlist.isSamePlaylist(audioListCopy);
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
				needsPlayOnLoad = false;
			}
		}
	}
	/**
	 * Used as the repeat mode for freshly loaded or expanded playlists and when no playlist
	 * exists.
	 */
	private static Playlist.RepeatMode currentRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	private Playlist.ShuffleMode currentShuffleMode() {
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
	
	/**
	 * Scrolls to the list index saved by savePlaybackState in the activity's own preferences, or
	 * to 0 when none is saved.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int restoreIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(restoreIndex);
			}
		}
	}
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1). With a playlist
	 * it also saves the player state name and current index, so playlist.state must not be null
	 * here or name() throws.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						AudioService.PlaybackState playerState = playlist.state;
						editor.putString("playerState", playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True only when the bound service holds the same playlist as the one on screen; the prev/next
	 * buttons and the audio receiver depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null)
		&& (playlist != null)
		&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * From Android M, writing system settings needs a separate grant; on older versions it comes
	 * with the install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * With the menu item present, the spinner starts at once and the request is cleared; otherwise
	 * refreshInProgress remembers it for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}
	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.action.SAVE", null, this, Podcast19619_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19619_playlist.json");
		Podcast19619_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Opens the episode detail activity for the tapped row behind an interstitial ad. Negative
	 * positions, such as RecyclerView's -1 for no position, are ignored. CLEAR_TOP closes any
	 * activities above an existing instance of the detail activity.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast19619_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast19619_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}
	/**
	 * Builds the row's context menu. The group id names the action and the item id carries the row
	 * position for onContextItemSelected. Remote, uncached items get download, cancel, stream,
	 * pause, stop and rewind, chosen by cache status. Local or cached items get play, pause, stop,
	 * rewind and delete, chosen by the playlist's state. Everything except share needs the cache
	 * service.
	 */
	@Override
	public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(com.mivorio.dev430593.app578365.R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isCurrent;
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState state;
						// Download is offered only when the item is not QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING; download-and-play is also hidden while it
						// streams.
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState state;
					// Stream is offered unless the item is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					boolean canStream = audioCacheService != null
							&& (state = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_stream);
					}
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_pause);
					}
					// For the current item, rewind needs a playback position above 0; for other
					// items it needs saved cache progress above 0.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					AudioService.PlaybackState playerState = playlist.state;
					if (!isCurrent || playerState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items whose file is in the cache.
					if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
						menu.add(19, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_delete);
					}
				}
			}
			if (allowShare) {
				menu.add(4, position, 0, com.mivorio.dev430593.app578365.R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev430593.app578365.R.string.Podcast19619_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev430593.app578365.R.array.activity_000_classes);
	}

	/**
	 * Request code 50 is the write-settings screen. If writing is now allowed and a selection is
	 * pending, the flow moves on to the storage permission step; otherwise the selection is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingGroup != -1 && pendingItem != -1) {
					startRingtoneAction(pendingGroup, pendingItem);
				}
			} else {
				pendingGroup = -1;
				pendingItem = -1;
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
	 * Handles the player buttons. Play sends the playlist's current index, or 0 without a
	 * playlist. Prev and next go through the service when it plays this playlist; otherwise they
	 * only move the playlist's index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		Intent intent;
		
		int id = view.getId();
		if (id == com.mivorio.dev430593.app578365.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
						playlist != null ?
								playlist.getCurrentIndex()
								: 0);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				startService(intent);
				String event = buildAnalyticsEvent();
				String screen = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast19619");
			}
		} else if (id == com.mivorio.dev430593.app578365.R.id.pause) {
			if (audioService != null) {
				intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == com.mivorio.dev430593.app578365.R.id.stop) {
			if (audioService != null) {
				intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == com.mivorio.dev430593.app578365.R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == com.mivorio.dev430593.app578365.R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == com.mivorio.dev430593.app578365.R.id.indicator_shuffle) {
			Playlist.ShuffleMode sm = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE 
					: Playlist.ShuffleMode.SEQUENTIAL;
			String message = sm == Playlist.ShuffleMode.SHUFFLE ?
					getString(com.mivorio.dev430593.app578365.R.string.audio_shuffle_is_on)
							: getString(com.mivorio.dev430593.app578365.R.string.audio_shuffle_is_off);
		} else if (id == com.mivorio.dev430593.app578365.R.id.indicator_repeat) {
			// The playlist's mode, else currentRepeatMode() (OFF), is moved on to the next mode.
			Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : currentRepeatMode();
			// The modes cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
			switch (rm) {
			case OFF:
				rm = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(rm, getString(com.mivorio.dev430593.app578365.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				rm = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(rm, getString(com.mivorio.dev430593.app578365.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				rm = Playlist.RepeatMode.OFF;
				setRepeatMode(rm, getString(com.mivorio.dev430593.app578365.R.string.repeat_is_off));
				break;
			}
		}
	}
	/**
	 * Dispatches a context menu choice by group id, using the item id as the playlist position. An
	 * item id of -1 and unknown groups go to the superclass. Each known group returns true even
	 * when its checks leave nothing to do.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();

		switch (groupId) {
		// Delete calls the bound cache service directly, or sends a DELETE intent so the service
		// starts and handles it.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					String uri = audioItem.uri;
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(uri);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev430593.app578365.extra.FROM_URI",
								uri);
						startService(intent);
					}
				}
			}
			break;
		// Download without playing, only for remote items that are not live streams.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Download and play: a fresh request code builds a play PendingIntent for this item, and
		// the cache service receives it as the autoplay intent.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int notifyId = RequestCodes.next();
					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, notifyId);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev430593.app578365.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						String event = buildAnalyticsEvent();
						String screen = getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast19619");
					} else {
						Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 13:
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
		// Pause acts only when the row is the current item of the playlist the service is playing.
		case 16:
			if (audioService != null) {
				boolean isCurrent = (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrent(itemId);
				if (isCurrent) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 14:
		// Stream and play both go through playTrack, which resumes from any saved cache position.
		case 15: {
			playTrack(itemId);
			String event = buildAnalyticsEvent();
			String screen = getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast19619");
			break;
		}
		case 17:
			if (audioService != null) {
				boolean is = (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrent(itemId);
				if (is) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Rewind seeks the player to 0 for the current item and clears saved progress; for other
		// items it only clears saved progress. The list redraws only when something was reset.
		case 18:
			if (audioService != null && playlist != null) {
				boolean is = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(itemId);
				if (is) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					is = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					is = true;
				} else {
					is = false;
				}
				if (is) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Opens progress dialog 3; its onPrepareDialog starts the fetch for pendingTrack.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			break;
		// Ringtone actions first need write-settings access and then storage permission; the same
		// steps apply to groups 2 and 3.
		case 1:
			if (allowRingtone) {
				if (canWriteSettings()) {
					startRingtoneAction(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (allowNotification) {
				if (canWriteSettings()) {
					startRingtoneAction(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (allowAlarm) {
				if (canWriteSettings()) {
					startRingtoneAction(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		// Shares the built now-playing text as plain text through the system chooser.
		case 4:
			if (allowShare) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String message = buildNowPlayingText(audioItem);
						if (message.length() == 0) {
							message = getString(com.mivorio.dev430593.app578365.R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	/**
	 * Restores saved dialog, status and refresh state, and reads autoplay only on a fresh start.
	 * It then picks a source: if the manager is already loading or expanding, it waits for its
	 * broadcast. An expandable playlist requests a load. Otherwise the playlist is built from
	 * resource arrays and shown at once.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev430593.app578365.R.string.Podcast19619_activity_title);
			
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev430593.app578365.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ActivityHelper.getActivityIndex(this);
		}
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needTrackInfo = showingTrackInfo;
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				needTrackInfo = true;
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
				showStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); 
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsPlayOnLoad = false;
		boolean havePlaylist = false;
		boolean isSaved = Podcast19619_PlaylistManager.isLoadingOrExpanding(this);
		// When recreated with saved state, the expandable flags already came from the bundle, so
		// they are recomputed only on a fresh start.
		if (isSaved) {
			if (savedInstanceState == null) {
				boolean isExpandable = Playlist.isExpandable(this,
						com.mivorio.dev430593.app578365.R.array.Podcast19619_track_types,
						com.mivorio.dev430593.app578365.R.array.Podcast19619_track_files);
				playlistExpandable = isExpandable;
				needRefreshAction = isExpandable;
			}
			if (Podcast19619_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			boolean isExpandable = Playlist.isExpandable(this,
					com.mivorio.dev430593.app578365.R.array.Podcast19619_track_types,
					com.mivorio.dev430593.app578365.R.array.Podcast19619_track_files);
			playlistExpandable = isExpandable;
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; when track info is being restored
				// the max age is 0.
				long maxAge = !showingTrackInfo && !needTrackInfo ? 1000L * 60 * 60 * 24 : 0L; 
				requestPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast19619/podcast_playlist_5";
				builder = builder.addTracks(this,
						com.mivorio.dev430593.app578365.R.array.Podcast19619_track_files,
						com.mivorio.dev430593.app578365.R.array.Podcast19619_track_titles,
						com.mivorio.dev430593.app578365.R.array.Podcast19619_track_descriptions,
						com.mivorio.dev430593.app578365.R.array.Podcast19619_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19619_Episode";
				playlist = builder.build();
				havePlaylist = true;
			}
		}
		
		if (havePlaylist) {
			setupAdapter();
		}
		// Hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev430593.app578365.R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while
	 * fetching. The code calls removeDialog(3) after each fetch, so each showDialog(3) builds a
	 * new one and reruns onPrepareDialog. Both OK and cancel on dialog 2 clear showingTrackInfo so
	 * it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog progress;
		Dialog dialog;
		switch(id){
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev430593.app578365.R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
				.create();
			break;
		case 3:
			progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(com.mivorio.dev430593.app578365.R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener () {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling does anything only while a fetch is running.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog =super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Share is shown as an action only when showShareAction is set, and refresh is kept only when
	 * needRefreshAction is set. A spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.mivorio.dev430593.app578365.R.menu.podcast_list_options_menu, menu);
		boolean showShare = showShareAction;
		if (showShare) {
			MenuItem share = menu.findItem(com.mivorio.dev430593.app578365.R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(com.mivorio.dev430593.app578365.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev430593.app578365.R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.refresh);
			if (refreshInProgress) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev430593.app578365.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev430593.app578365.R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}
	/**
	 * Cancels any metadata fetch and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Refresh saves the scroll state, then re-expands the playlist from resources. Share builds
	 * text from the service's now-playing text plus the current uri when it is active, else from
	 * the playlist's current item, and falls back to the activity title. Repeat items need a
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handle item selection
		boolean handled = false;
		Intent intent;
		switch (menuItem.getItemId()) {
		case com.mivorio.dev430593.app578365.R.id.refresh: {
			savePlaybackState();
			expandPlaylist();
			String event = buildAnalyticsEvent();
			String screen = getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast19619");
			handled = true;
			break;
		}
		case com.mivorio.dev430593.app578365.R.id.preferences: {
            intent = new Intent( this, 
                        PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
		}
		case com.mivorio.dev430593.app578365.R.id.shuffle_mode_on: {
			Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case com.mivorio.dev430593.app578365.R.id.shuffle_mode_off: {
			Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case com.mivorio.dev430593.app578365.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case com.mivorio.dev430593.app578365.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case com.mivorio.dev430593.app578365.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case com.mivorio.dev430593.app578365.R.id.share: {
			String message = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(com.mivorio.dev430593.app578365.R.string.no_track))) {
					message = getString(com.mivorio.dev430593.app578365.R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (message.length() == 0) {
				message = getString(com.mivorio.dev430593.app578365.R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		// Opens the current episode only when the service plays this playlist and it has a current
		// index; otherwise it shows a toast.
		case com.mivorio.dev430593.app578365.R.id.goto_current_track: {
			int currentTrack = -1;
			boolean isCurrent = false;
			if (playlist != null && audioService != null) {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrack = playlist.getCurrentIndex();
			}
			if (isCurrent && currentTrack != -1) {
				intent = new Intent(this, Podcast19619_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentTrack);
				Podcast19619_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
				handled = true;
			} else {
				Toast.makeText(this,
					com.mivorio.dev430593.app578365.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}
		case com.mivorio.dev430593.app578365.R.id.stop:
			if (audioService != null) {
				intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}
	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
	/**
	 * For dialog 2 it fills each section. A section's heading, divider line and text are set GONE
	 * when its value is empty. The description scroll is posted so it runs after layout. For
	 * dialog 3 it starts the right fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(com.mivorio.dev430593.app578365.R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
							    @Override
							    public final void run() {
							        scrollView.scrollTo(0, trackInfoScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Captured as a final local so the callbacks below keep this item even after
			// pendingTrack is cleared.
			final AudioItem a = pendingTrack;
			if (a != null) {
				final boolean isLive = a.type.isLiveStream();
				// Live streams fetch remote stream info unless their uri failed last time. Other
				// items read tags through an asset or stream metadata task, depending on where the
				// file is.
				if (isLive) {
					if (isNewHtml(a.uri)) {
						pendingTrack = a;
						final RemoteTrackInfoTask.DownloadListener callback = new RemoteTrackInfoTask.DownloadListener() {
							@Override
							public final void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(a, streamInfo);
							}

							@Override
							public final void onError(String url, int code) {
								// Only codes -3 and -1 mark the uri as failed.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						metadataTask = remoteTask;
						remoteTask.execute(new String[] { a.uri });
					} else {
						showTrackInfo(a, StreamInfo.empty());
					}
				} else {
					pendingTrack = a;
					final TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							pendingTrack = null;
							metadataTask = null;
							removeDialog(3);
							trackInfoTitle = a.title;
							trackInfoShoutcast = "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoDescription = a.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (a.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						metadataTask = assetTask;
						try {
							String filename = a.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist's folder when it is
							// non-empty.
							if (folder != null && ! "".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Toast.makeText(Podcast19619.this,
												getString(com.mivorio.dev430593.app578365.R.string.invalid_asset, a.uri),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamMetadataTask streamTask = new StreamMetadataTask(callback);
						metadataTask = streamTask;
						streamTask.execute(new String[] { a.uri });
					}
				}
			} else {
				// With no item selected, only a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Toast.makeText(Podcast19619.this,
									com.mivorio.dev430593.app578365.R.string.no_track_selected,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrent = menu.findItem(com.mivorio.dev430593.app578365.R.id.goto_current_track);
		if (gotoCurrent != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				visible = isCurrent && currentTrack != -1;
			}
			gotoCurrent.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * The request code is the pending group, so 1, 2 and 3 apply the ringtone, notification or
	 * alarm type when the first result is granted. The selection is cleared afterwards in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingGroup = -1;
		pendingItem = -1;
	}
	/**
	 * For expandable playlists: an EXPANDED status re-expands from resources, and a SAVED status
	 * reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast19619_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60 * 60 * 24;
				requestPlaylistLoad(maxAge);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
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
	/**
	 * The track info scroll offset is read from the live dialog only when it is showing; otherwise
	 * the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev430593.app578365.R.id.scrollview);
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
	/**
	 * Binds the audio service without starting it, and both starts and binds the cache service. If
	 * the cache service is already bound, it is pointed at the two cache files again. Each
	 * receiver is registered only when its field is null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				Intent audioIntent = new Intent(
					"com.mivorio.dev430593.app578365.audio.action.START",
					null,
					this,
					AudioService.class);
				audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			if (!cacheStarted) {
				cacheStarted = true;
				Intent cacheIntent = new Intent(
					"com.mivorio.dev430593.app578365.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
				startService(cacheIntent);
				bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else if (audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast19619_cache.dat");
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver(); 
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(); 
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(); 
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}
	/**
	 * Saves the playlist if it is expandable and the manager is idle. It then cancels cache sync,
	 * unbinds the audio service, detaches the cache from the adapter, asks for a cache save,
	 * unbinds the cache service, unregisters all receivers and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast19619_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// unbindService is called even when the connection never arrived, matching the bind made
		// in onStart or playTrack.
		if (serviceBound || audioBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindRequested = false;	
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((LoadTask)null);
		}
		// The save request must come before audioCacheService is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	/**
	 * -1 means no swatch colour was found, so the previous toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev430593.app578365.R.layout.audio_main);
	}
	/**
	 * Brings each playlist item's cache entry in line with the cache settings and the player. It
	 * unpins or pins downloaded files, queues allowed downloads, and stops stale playing or
	 * streaming states. With a service, it also marks the current item's status. doInBackground
	 * returns whether anything changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void ... v) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast19619.this.playlist;
			AudioCacheService audioCacheService = Podcast19619.this.audioCacheService;
			AudioService audioService = Podcast19619.this.audioService;
			boolean change = false;
			if (playlist != null && audioCacheService != null) {
				boolean keepCached = NetworkPolicy.isCacheAvailable();
				boolean autoDownload = NetworkPolicy.isDownloadAllowed();
				if (audioService != null) {
					boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Outside the active playlist a placeholder item stands in for the current
					// item, and the isCurrent checks below stay false for every row.
					AudioItem audioItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int listSize = playlist.size(); 
					change = false;
					for (int index = 0; index < listSize; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(audioItem);
						if (audioCacheService.contains(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								// A pinned entry loses its pin when caching is off or its file is
								// gone.
								if (!keepCached || !isCacheFilePresent(cacheItem.fileName)) {
									audioCacheService.setPinned(uri, false);
									change = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An unpinned DOWNLOADED entry is pinned when caching is on and
								// its file exists; otherwise it is reset to NONE. For example,
								// caching on and file present gives pinned and change true.
								if (keepCached && isCacheFilePresent(cacheItem.fileName)) {
									audioCacheService.setPinned(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								change = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Only the active playlist's current item may stay PLAYING or
								// STREAMING; every other one becomes STOPPED.
								if (!activePlaylist || !isCurrent) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									change = true;
								}
							}
						}
						if (!activePlaylist || !isCurrent) {
							continue;
						}
						CacheItem.CacheState state;
						// A playing service marks the current item STREAMING or PLAYING, and a
						// paused one marks it PAUSED; any other state leaves it unchanged.
						if (audioService.isPlaying()) {
							state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING
								: CacheItem.CacheState.PLAYING;
							audioCacheService.setStatus(uri, state);
							change = true;
						} else if (audioService.isPaused()) {
							state = CacheItem.CacheState.PAUSED;
							audioCacheService.setStatus(uri, state);
							change = true;
						}
					}
				} else {
					// Without an audio service only the pin reconciliation runs, and change is set
					// only for entries that were altered.
					change = false;
					int listSize = playlist.size(); 
					for (int index = 0; index < listSize; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (audioCacheService.contains(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (!keepCached || !isCacheFilePresent(cacheItem.fileName)) {
									audioCacheService.setPinned(uri, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && isCacheFilePresent(cacheItem.fileName)) {
									audioCacheService.setPinned(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							change = true;
						}
					}
				}
			} else if (playlist != null) {
				if (audioCacheService != null) {
				}
			}
			return change;
		}
		@Override
		protected void onCancelled () {
		}
		/**
		 * A cancelled run does not touch the views, since onStop may already have dropped them.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if (result) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	/**
	 * STATUS_CHANGE redraws the list. DELETED shows a toast only when the uri belongs to this
	 * playlist. LOADED for either of the two cache files reruns the sync and redraws. ERROR shows
	 * the service's message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uri;
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.indexOfUri(uri);
					}
					if (trackIndex != -1) {
						Toast.makeText(Podcast19619.this,
								com.mivorio.dev430593.app578365.R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast19619_cache.dat")) {
						cacheTask = new CacheSyncTask();
						if (cacheTask != null) {
							cacheTask.execute();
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
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast19619.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
	 * redraws rows, POSITION_CHANGED updates the seek bar and time text, and ERROR shows the
	 * message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String duration = FormatUtils.formatDurationMillis(pos);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(com.mivorio.dev430593.app578365.R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(duration);
					}
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatusText(message);
				}
			}
		}
	}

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
	 * LOADED and EXPANDED take the manager's playlist, apply the repeat and shuffle modes, give it
	 * to the service and refresh the adapter. LOADED also saves it, and EXPANDED stops the
	 * spinner. NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status;
			PlaylistStatus sm;
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// For Expandable lists, we're finished with the background thread
				// and can use the object, passing to the audio service if necessary
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Podcast19619_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					setupAdapter();
					// The freshly loaded playlist is saved back right away.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// For Expandable lists, we're finished with the background thread
				// and can use the object, passing to the audio service if necessary
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Podcast19619_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					setupAdapter();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws on an unknown name, so the manager must send an exact
					// PlaylistStatus constant name.
					sm = PlaylistStatus.valueOf(status);
					switch(sm) {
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
}
