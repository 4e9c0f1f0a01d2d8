/*
 * Shows a podcast episode list in a RecyclerView, controls playback through a bound AudioService
 * and controls downloads through a bound AudioCacheService. On creation the playlist is either
 * built directly from string-array resources or requested from Podcast21766_PlaylistManager. The
 * manager replies through local broadcasts, which PlaylistManagerReceiver turns into a new
 * playlist, a sync with the audio service and a list refresh. onStart binds both services and
 * registers four local receivers; onStop saves state, unbinds and unregisters them, so the two
 * must stay paired. The playlist, audioService and audioCacheService fields are shared by the
 * service connections, the receivers, the menus and UpdateCacheStateTask, which reconciles cache
 * entries with what is playing. Track info, permission requests and refresh progress survive
 * recreation through the saved instance state bundle.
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

public class Podcast21766 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.OnEpisodeMenuListener {
	/**
	 * Static, so one value is shared by every instance of this activity. While it is false,
	 * onCreateEpisodeMenu adds no download or download-and-play entries.
	 */
	private static boolean downloadEnabled;

	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

	/**
	 * File name the playlist manager loads from, saves to and writes after expanding. It is also
	 * put into the load PendingIntent that createPlayIntent attaches to a play intent.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast21766_playlist.json";
	/**
	 * Two cache files: switchFile makes the shared one current and the localized one is preloaded.
	 * A LOADED broadcast naming either one reruns the cache state task.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String LOCALIZED_AUDIO_CACHE_FILENAME = "Podcast21766_cache.dat";

	// Maximum age of a saved playlist before it is expanded again
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	// Request code when opening WRITE_SETTINGS permission settings
	private static final int WRITE_SETTINGS_MANAGE_REQUEST = 50;

	/**
	 * Period of progressUpdater: while audio plays, the seek bar and time label are refreshed once
	 * every 1000 ms.
	 */
	private static final long PROGRESS_UPDATE_MILLISECS = 1000L;

	// Dialogs
	static final int DIALOG_INFO = 2;
	/**
	 * Managed dialog ids for showDialog. onCreateDialog builds the views; onPrepareDialog fills
	 * DIALOG_INFO or starts the metadata lookup for DIALOG_LOADING.
	 */
	static final int DIALOG_LOADING = 3;

	// Audio service
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceStartRequested turns true as
	 * soon as bindService is called. Together they keep onStart from binding twice while the
	 * connection is pending, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	// Audio cache service
	private boolean cacheServiceBound;
	/**
	 * Set when onStart starts and binds the cache service, and cleared in onStop. With
	 * cacheServiceBound it keeps onStart from starting and binding a second time.
	 */
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	// SetRingtoneService receiver
	private SetRingtoneReceiver ringtoneReceiver;

	// PlaylistManagerService receiver
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Cache update task
	private UpdateCacheStateTask cacheTask;

	// Dialog for track info
	private View infoDialogView;

	// Track info dialog state
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog. updateTrackInfo and the metadata listener write it,
	 * onPrepareDialog reads it, and onSaveInstanceState saves it so the dialog can be refilled
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Pending track info lookup
	AudioItem pendingTrackItem;

	// Current track info lookup task
	TrackInfoTask currentTask;

	/**
	 * Written from the remote info task's error callback and compared on the main thread by
	 * hasNewErrorHtml, hence volatile. It is kept across recreation under the "LastBad7Html"
	 * bundle key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager. It makes onCreate load
	 * rather than build, makes onStop save the playlist and lets onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as the audio service and the playlist are both present,
	 * and the flag is then cleared.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh button and state
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made while refreshMenuItem was still null.
	 * onCreateOptionsMenu replays it once the item exists, and the flag is saved across
	 * recreation.
	 */
	private boolean refreshProgressVisible;
	/**
	 * Keeps the refresh entry in the options menu. When false, onCreateOptionsMenu removes the
	 * entry and drops refreshMenuItem.
	 */
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is
	 * saved so the dialog content is restored after recreation.
	 */
	boolean showingTrackInfo;

	// Current playlist
	private Playlist playlist;

	private LoadTask cacheProvider;

	// Progress bar for playback
	private SeekBar seekBar;

	// Current playback time
	private TextView currentTimeView;

	// Title label
	private TextView trackTitleView;

	// Toolbar
	private int toolbarColor;

	/**
	 * Last text passed to setStatusText. It is saved in the bundle and shown again in onCreate.
	 */
	private String statusText;

	/**
	 * -1 means the activity index has not been looked up yet. onCreate resolves it through
	 * ActivityHelper, and the share code uses it for the fallback title.
	 */
	int themeId = -1;

	// Pending permission request code and track index
	private int pendingPermissionTrack = -1;
	/**
	 * pendingPermissionTrack holds the request code 1, 2 or 3 (ringtone, notification, alarm) and
	 * pendingPermissionType holds the track index. -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Reread from PodcastPreferences.getDefaultPlayMode in onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private Toast statusToast = null;

	private int titleTextColor = -536870913;
	private int subtitleTextColor = -536870913;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	// Share in context menu for list items
	private boolean shareEnabled = false;

	// Share in options menu
	private boolean shareMenuEnabled = false;

	// Blinker status
	private boolean blinkVisible = false;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, the main
	 * thread, so runnables posted to it can change dialogs.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
	 * and reset either in onServiceConnected or in updateList, whichever of them finds the other
	 * half (service or playlist) already present.
	 */
	private int pendingAutoPlayTrack = -1;

	// Service connections
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a WeakBinder whose reference yields the service object itself, so the
			// calls below go straight to the service instance.
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			serviceBound = true;

			// Synchronize playlist with what's in the audio service
			if (playlist != null && audioService != null) {
				// Three cases. If the service holds this same playlist, its copy with live state
				// replaces ours. If it holds a different non-empty playlist, that playlist is left
				// alone. If it holds none, ours is handed over.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Audio service has this playlist -- use the audio service version
						playlist = serviceList;
						// playerType is set to 2, the value that the START intent and
						// createPlayIntent put in their PLAYER_TYPE extra.
						audioService.playerType = 2;
						audioService.setActive(true);

						// Update RecyclerView adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Audio service doesn't have a playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The cache reconcile needs both services. Running it from both onServiceConnected
				// callbacks means whichever connects second sees both fields set.
				startCacheStateTask();

				// Now auto-play
				if (pendingAutoPlayTrack >= 0) {
					// A track from the launching intent takes priority over autoPlayFirst. The
					// flags are cleared so a later reconnect does not start playback again.
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Rebuilds the options menu, because the go-to-current-track item depends on
			// audioService being set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheServiceBound = true;
			// The shared cache file is selected first and the localized one is then preloaded.
			// onStart repeats the same pair of calls when the service is already bound.
			audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(LOCALIZED_AUDIO_CACHE_FILENAME);
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				// Audio service has this playlist -- force it to show
				// state now that we have the cache service
				audioService.setActive(true);
			}

			// Update RecyclerView adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter reads cache state for each row, so it gets the service here and gets
				// null again on disconnect and in onStop.
				adapter.setCacheService(audioCacheService);
			}

			// Kick off task to update cache state
			startCacheStateTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Once the adapter's cache service is cleared, rows stop reading cache state.
			cacheServiceBound = false;
			cacheProvider = null;

			// Update RecyclerView adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((LoadTask) null);
			}
		}
	};

	// Blinks the current playback time
	private Blinker blinkTask = new Blinker(new Runnable() {
		// Toggles the time label each time the Blinker runs this, so alternate runs hide and show
		// it.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Posted on the seek bar's queue. It does nothing when either the service or the seek bar is
	 * missing, which also ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Update the progress bar
			if (audioService != null && seekBar != null) {
				int currentTime = audioService.getPosition();
				// getPosition returns -1 when there is no position. The bar is still set to
				// -1 in that case, and the label reads "0:00".
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTimeText(FormatUtils.formatDurationMillis(currentTime));
				} else {
					seekBar.setProgress(currentTime);
					setCurrentTimeText("0:00");
				}

				// Post an update if the audio is playing
				if (audioService.isPlaying()) {
					// Reposts itself only while the service reports playing, so one call starts a
					// 1000 ms loop that ends on its own after pause or stop.
					seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
				}
			}
		}
	};

	// Create a PendingIntent to play the given track
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String trackTitle, int requestCode) {
		// With flags 0, PendingIntent.getService returns the existing PendingIntent, with its old
		// extras, when the request code and intent match one already held. The caller's request
		// code therefore decides whether a new track index survives; the download-and-play menu
		// action passes one from RequestCodes.next().
		Intent intent = createPlayIntent(context, playlist, index, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	// Create an Intent to play the given track
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String trackTitle) {
		// Builds an explicit PLAY intent for AudioService. It carries the track index, player type
		// 2, the playlist id when a playlist is given, the playlist manager's action prefix and,
		// if non-empty, the title.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast21766_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", trackTitle);
		}

		// A second PendingIntent, which starts the playlist manager's load of PLAYLIST_FILENAME,
		// rides inside the play intent as an extra.
		Intent loadIntent = Podcast21766_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		int loadRequestCode = RequestCodes.next();
		PendingIntent loadPendingIntent = PendingIntent.getService(context, loadRequestCode, loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

		// Get play order
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21766_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isParentReachable() {
		// Delegates to the shared NavigationChecker with the key "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		// -1 is treated as no color, so an earlier swatch color is kept.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title for activity
		setToolbarTitle(R.string.Podcast21766_activity_title);

		// Find the RecyclerView widget
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Keep the RecyclerView's items at a fixed size to improve performance
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeId starts at -1, so the lookup happens on the first onCreate of this instance.
		if (themeId == -1) {
			themeId = ActivityHelper.getActivityIndex(this);
		}
		boolean gettingTrackInfo = false;
		// On recreation, the dialog, refresh and status state saved in onSaveInstanceState is read
		// back under the same keys; changing a key means changing both places.
		if (savedInstanceState != null) {
			// Set flag to restore track info if it was showing
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup means the loading dialog was up. Together with showingTrackInfo, it
			// later makes the playlist load pass a max age of 0.
			gettingTrackInfo = pendingTrackItem != null;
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

			// Update visibility of refresh status
			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Get flag that notes whether we need to refresh playlist
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			// Get flag that notes whether the playlist can be expanded
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the intent that launched this activity
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not queue the auto-play track
		// again.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Get the playlist if one is available or initiate expanding playlist
		if (!Podcast21766_PlaylistManager.isLoadingOrExpanding(this)) {
			// isExpandable inspects the track types and files arrays. An expandable list is loaded
			// through the manager; otherwise the list is built here synchronously.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21766_track_types, R.array.Podcast21766_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Passes a max age of 0 instead of 86400000 ms (24 hours) when a track info dialog
				// is being restored.
				loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLISECS);
			} else {
				// Builds the list straight from the four string arrays, with manual expansion,
				// repeat off and the episode screen as detail activity. expandPlaylist uses the
				// same settings for its template.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Podcast21766/podcast_playlist_11";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Podcast21766_track_files, R.array.Podcast21766_track_titles,
						R.array.Podcast21766_track_descriptions, R.array.Podcast21766_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				tracksBuilder.shuffleMode = getPlayOrder();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21766_Episode";
				playlist = tracksBuilder.build();
				updateList();
			}
		} else {
			// The manager is already busy, so the playlist stays null until its broadcast arrives.
			// On a fresh start the refresh flag is derived here because no bundle supplies it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21766_track_types, R.array.Podcast21766_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If required, resume refresh
			if (Podcast21766_PlaylistManager.isExpanding(this)) {
				// Resumes the spinner for an expansion that was already running when this activity
				// was created.
				startRefreshProgress();
			}
		}

		// Set the volume control stream so that volume changes control
		// this application
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load advertisement if enabled
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Deal with orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save scroll position and player state
		saveScrollAndState();

		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case DIALOG_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill the rows and onSaveInstanceState can
			// read the scroll offset.
			infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear showingTrackInfo, so a recreated activity does not
					// treat the dialog as open.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case DIALOG_LOADING:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the spinner cancels the running lookup and drops the pending
					// item. removeDialog discards the dialog, so the next showDialog builds a new
					// one.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_LOADING);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case DIALOG_INFO: {
			// Fields are filled only while showingTrackInfo is set; otherwise the views keep
			// whatever they held before.
			if (showingTrackInfo && infoDialogView != null) {
				// Set title
				TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (titleView != null) {
					String trackTitle = trackInfoTitle;
					// A null or empty title falls back to the track_has_no_title string.
					if (trackTitle == null || trackTitle.length() <= 0) {
						trackTitle = getString(R.string.track_has_no_title);
					}
					titleView.setText(trackTitle);
				}

				// Set artist
				View heading = infoDialogView.findViewById(R.id.artist_heading);
				View line = infoDialogView.findViewById(R.id.artist_line);
				TextView text = (TextView) infoDialogView.findViewById(R.id.artist_text);
				// Artist, album, year, stream info and description all follow the same rule.
				// Heading, divider and text are shown for a non-empty value and set to GONE
				// otherwise, so empty sections take no space.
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

				// Set album
				heading = infoDialogView.findViewById(R.id.album_heading);
				line = infoDialogView.findViewById(R.id.album_line);
				text = (TextView) infoDialogView.findViewById(R.id.album_text);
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

				// Set year
				heading = infoDialogView.findViewById(R.id.year_heading);
				line = infoDialogView.findViewById(R.id.year_line);
				text = (TextView) infoDialogView.findViewById(R.id.year_text);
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

				// SHOUTcast
				heading = infoDialogView.findViewById(R.id.shoutcast_heading);
				line = infoDialogView.findViewById(R.id.shoutcast_line);
				text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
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

				// Set description
				heading = infoDialogView.findViewById(R.id.description_heading);
				line = infoDialogView.findViewById(R.id.description_line);
				text = (TextView) infoDialogView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text is laid out.
							// trackInfoScrollY comes from the bundle, or is 0 for a newly shown
							// track.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
		}

		case DIALOG_LOADING: {
			// Captured in a final local for the callbacks. pendingTrackItem stays set until a
			// result or failure clears it, and that is what onSaveInstanceState persists.
			final AudioItem currentItem = pendingTrackItem;
			if (currentItem != null) {
				// Live streams get station info from RemoteTrackInfoTask. Other items get file
				// metadata from an asset or stream metadata task.
				if (currentItem.type.isLiveStream()) {
					// Only fetch remote info when the error page has changed
					if (hasNewErrorHtml(currentItem.uri)) {
						pendingTrackItem = currentItem;
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {
							@Override
							public void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(currentItem, streamInfo);
							}

							@Override
							public void onError(String html, int status) {
								// Only statuses -3 and -1 keep the url, so it is not fetched again.
								if (status == -3 || status == -1) {
									lastBadHtml = html;
								}
							}
						});
						currentTask = remoteTask;
						remoteTask.execute(currentItem.uri);
						// Returns with the spinner still up; the listener's onStreamInfo later
						// removes it through showTrackInfo.
						return;
					}

					// Error page hasn't changed -- show track info
					showTrackInfo(currentItem, StreamInfo.empty());
					return;
				}

				// Show track's metadata
				pendingTrackItem = currentItem;
				// Shared by the asset and stream metadata tasks. It clears the pending lookup,
				// removes the spinner, resets the fields through updateTrackInfo and, when there
				// is a result, overlays artist, album and year from it.
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_LOADING);
						updateTrackInfo(currentItem, StreamInfo.empty());
						if (trackInfo != null) {
							trackInfoArtist = trackInfo.artist;
							trackInfoAlbum = trackInfo.album;
							trackInfoYear = trackInfo.year;
						}
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_INFO);
					}
				};
				// Bundled assets are opened by file descriptor; every other item, remote uris
				// included, goes to StreamMetadataTask below.
				if (currentItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					currentTask = assetTask;
					try {
						// Prefix with directory if it is available
						String filename = currentItem.uri;
						String subfolder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when non-empty. Folder "podcast" and uri
						// "ep1.mp3" give "podcast/ep1.mp3", while a null or empty folder leaves
						// "ep1.mp3".
						String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + filename : filename;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// Couldn't open the file
						e.printStackTrace();
						// If the asset cannot be opened the task never runs, so the lookup state
						// is cleared here and an info dialog with the title alone is shown.
						currentTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							// Posted rather than done inline because this code runs inside
							// onPrepareDialog for the spinner itself, so the removal happens after
							// this prepare call returns.
							handler.post(new Runnable() {
								@Override
								public final void run() {
									// Hide progress dialog
									removeDialog(DIALOG_LOADING);

									// Show empty track info
									showTrackInfo(currentItem, null);
								}
							});
						}
						return;
					}
				}
				StreamMetadataTask streamTask = new StreamMetadataTask(listener);
				currentTask = streamTask;
				streamTask.execute(currentItem.uri);
				return;
			}

			// No track item -- hide dialog instead of showing it
			if (handler != null) {
				// With no item to look up, the spinner is removed on the next main-loop pass and a
				// toast reports the failure.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_LOADING);
						Toast.makeText(Podcast21766.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. For example, uri "x" with lastBadHtml
	 * null gives true, and a null uri gives false.
	 */
	private boolean hasNewErrorHtml(String trackItem) {
		return trackItem != null && !trackItem.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup fields at once but defers dialog changes to the main-thread handler. It is
	 * called both from the remote task's listener and from inside onPrepareDialog.
	 */
	private void showTrackInfo(final AudioItem currentItem, final StreamInfo streamInfo) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Hide progress dialog
					removeDialog(DIALOG_LOADING);

					updateTrackInfo(currentItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show dialog
					showDialog(DIALOG_INFO);

					hasNewErrorHtml(currentItem.uri);
				}
			});
		}
	}

	// Fill in the track info dialog fields from the item and stream info
	private void updateTrackInfo(AudioItem currentItem, StreamInfo streamInfo) {
		String iceinfo;
		// Compares by identity with the StreamInfo.empty() instance, so only a real lookup result
		// builds the stream text. Null and the empty instance fall back to the plain title.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String eol = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the item title, two line separators,
			// then the song. For example, "Morning Show" and "Track 4" give "Morning Show\n\nTrack
			// 4" with Android's "\n" separator.
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? currentItem.title + eol + eol + streamInfo.getSongTitle() : currentItem.title;

			// Create shoutcast info string
			StringBuilder sb = new StringBuilder();
			// Any non-zero status counts as online.
			sb.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(eol);
			// Each statistic is a formatted string resource, with its numbers boxed as Integer
			// arguments, one per line.
			sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
			sb.append(eol);
			sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)));
			sb.append(eol);
			sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)));
			sb.append(eol);
			sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
			iceinfo = sb.toString();
		} else {
			// Without stream data the stream section is an empty string, which onPrepareDialog
			// hides.
			trackInfoTitle = currentItem.title;
			iceinfo = "";
		}
		trackInfoShoutcast = iceinfo;
		// Artist, album and year are always cleared here; the metadata listener fills them
		// afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the playlist item itself, not from the lookup.
		trackInfoDescription = currentItem.description;
	}

	/**
	 * The refresh item's action view serves as the spinner. When the menu has not been created
	 * yet, the request is parked in refreshProgressVisible for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressVisible = false;
		} else {
			refreshProgressVisible = true;
		}
	}

	/**
	 * Collapsing is skipped without a menu item, but the parked request is cleared either way, so
	 * a later menu creation shows no spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressVisible = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hide GO TO CURRENT menu item if necessary
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlaylistPlaying && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the Options menu we specified in XML
		MenuInflater inflater = getMenuInflater();
		// Share and refresh are removed from the inflated menu unless their flags are set;
		// shareMenuEnabled starts false.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Hide the share button if necessary
		if (shareMenuEnabled) {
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

		// Hide refresh button if necessary
		if (refreshNeeded) {
			// The item is kept in a field so refresh progress can expand or collapse it later, and
			// a parked spinner request is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This three-argument overload belongs to MivorioActivity.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Asks the playlist manager service to expand the track resources into a full list. A template
	 * playlist with the same settings as onCreate is handed over through setCurrentPlaylist, the
	 * resource ids and file name travel as extras, and the spinner starts. The result arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Podcast21766_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Podcast21766/podcast_playlist_11";
		playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		playlistBuilder.shuffleMode = getPlayOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21766_Episode";
		Podcast21766_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21766_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21766_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21766_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21766_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// SAVE_AFTER_EXPANDING asks for the expanded list to be written to PLAYLIST_FILENAME.
		// Unlike the PLAYLIST_LOADED handler, the PLAYLIST_EXPANDED handler below does not call
		// savePlaylist.
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Track whether we consumed a menu event
		boolean consumed = false;

		// Handle options menu
		Intent intent;
		switch (item.getItemId()) {
		// Opens the episode screen for the playing track. setCurrentPlaylist puts the list in the
		// manager before the screen starts, and CLEAR_TOP brings an existing episode screen
		// forward by clearing the activities above it.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlaylistPlaying && currentIndex != -1) {
					intent = new Intent(this, Podcast21766_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast21766_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					consumed = true;
					break;
				}
			}
			// Reached when the service or playlist is missing or has no current track from this
			// playlist; the item is still consumed.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			consumed = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before the list is replaced by the expanded one.
			saveScrollAndState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast21766");

			consumed = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				// A null status makes setRepeatMode skip the toast for these menu choices, unlike
				// the repeat indicator button.
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;

		case R.id.share: {
			// Share text, in order of preference: the service's now-playing text followed by its
			// current item's uri; then the playlist's current item through buildNowPlayingText;
			// then the listening_to string with the activity title.
			String text = "";
			if (audioService != null && audioService.isActive()) {
				String currentTitle = audioService.getNowPlayingText();
				// The no_track placeholder is treated like an empty title, so it is not shared.
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, currentTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			consumed = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				// Stop is sent as an intent with the service's own stop action and class rather
				// than as a direct call.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;

		default:
			break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The play button hands this playlist to the service and starts playback at its
				// current index, or at 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast21766");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next are sent to it. Otherwise
			// only the local current index moves and the list is redrawn, without starting
			// playback.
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
		} else if (id == R.id.next) {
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
		} else if (id == R.id.indicator_shuffle) {
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// repeatMode starts at the playlist's mode, so each tap selects the next one.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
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

	@Override
	public final void onEpisodeClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast21766_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast21766_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public final void onCreateEpisodeMenu(ContextMenu menu, int trackIndex) {
		// A missing playlist or an index outside it returns without adding anything.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Without a bound cache service no playback or download entries are added; only share can
		// appear.
		if (audioCacheService != null) {
			boolean isCurrentTrack = true;
			// Remote items that are not local files and are not yet cached get download and stream
			// entries. Every other case goes to the else branch with play and delete.
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
				if (downloadEnabled) {
					String uri = item.uri;
					CacheItem.CacheState state;
					// Download is offered only when the uri is not QUEUED, DOWNLOADING, DOWNLOADED
					// or PLAYING. Download-and-play is also left out while the item is STREAMING.
					boolean canDownload = audioCacheService != null && (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}
				// Cancel appears only while a download is running.
				if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState state;
				// Stream excludes the same states as download, except that STREAMING excludes it
				// and QUEUED does not.
				boolean canStream = audioCacheService != null && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
						&& state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING;
				if (canStream) {
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
				}
				// The track counts as current only when the service holds this same playlist and
				// this index is its current one.
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(trackIndex)) {
					isCurrentTrack = false;
				}
				// Pause needs live playback, stop also accepts a paused track, and rewind appears
				// once the service position is past 0. For a non-current track, rewind depends on
				// the progress stored in the cache instead.
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(trackIndex)) {
					isCurrentTrack = false;
				}
				// This branch reads the playback state that syncServicePlaylist copied into the
				// playlist instead of asking the service.
				AudioService.PlaybackState playState = playlist.state;
				// Play is offered unless this track is current and Playing. Pause is offered while
				// Playing or Preparing, and stop unless Stopped.
				if (!isCurrentTrack || playState != AudioService.PlaybackState.Playing) {
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (playState != AudioService.PlaybackState.Stopped) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only for an item the cache holds.
				if (item != null && audioCacheService.isCached(item.uri)) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 starts a track info lookup: the item is stored as pending and DIALOG_LOADING is
		// shown, and its onPrepareDialog starts the task.
		if (groupId == 6) {
			// Show track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_LOADING);
				}
			}
			return true;
		}
		switch (groupId) {
		// Groups 1 to 3 set the track as ringtone, notification or alarm sound. Write-settings
		// access is checked first, then storage permission, and the group number is reused as the
		// request code.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;

		// Share builds text for the chosen item and falls back to the activity title when that
		// text is empty.
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeId));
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

		// Download-and-play applies only to remote, non-live items. The play PendingIntent is
		// passed to the cache service as the autoplay intent.
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
					if (playIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
						} else {
							// Without a bound cache service, the same request goes as a DOWNLOAD
							// intent carrying the uri, the autoplay flag and the play
							// PendingIntent.
							Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast21766");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Download
			if (playlist != null) {
				// A plain download calls download(uri, false) on the bound service, or sends a
				// DOWNLOAD intent with autoplay false when the service is not bound.
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(audioItem.uri, false);
					}
				}
			}
			break;

		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Stream and play share one path; playTrackAt resumes from the cached progress when there
		// is one.
		case 14:
		case 15:
			// Stream or play
			playTrackAt(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast21766");
			break;

		case 16:
			// Pause
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			// Stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case 18:
			// Rewind
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					rewound = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Delete goes through the bound cache service, or through a DELETE intent carrying the uri
		// when it is not bound.
		case 19:
			// Delete downloaded file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Every group handled in the switch returns true, even when its enabled flag or checks
		// made it do nothing.
		return true;
	}

	// Build the share text for the given item
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (details) uri" and wraps it in the listening_to string. Details join
		// artist, album and formatted date with ", " in that order, skipping missing parts. For
		// example, title "Ep 1", artist "Ann", no album and a date give "Ep 1 (Ann, <date>) " plus
		// the uri; a title with none of them gives "Ep 1 " plus the uri; no title gives the uri
		// alone.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String pubDate = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = pubDate != null && pubDate.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							Date date = DateParser.parse(pubDate);
							// Dates are parsed with DateParser and shown as an abbreviated date
							// without time.
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (!hasAlbum) {
						if (hasDate) {
							Date date = DateParser.parse(pubDate);
							details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						details = details + album;
						if (hasDate) {
							Date date = DateParser.parse(pubDate);
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = details + ")";
				}
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	// Bring the given playlist in line with the one in the audio service
	private void syncServicePlaylist(Playlist list) {
		// Reconciles a freshly loaded list with the service. If the service holds a different
		// playlist, it is left untouched. If it holds an older copy of this one, the current index
		// is carried over, the playback state is copied and the service switches to the new list.
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				// Callers pass the playlist field right after assigning it, so the field and list
				// are the same object here. When the service copy equals it, index recovery is
				// skipped.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(list)) {
						return;
					}
					// Index recovery keeps the service's index if the item at that index in the
					// new list matches the service's current item. Otherwise it searches the new
					// list for that item, then by uri. For example, with the service at index 3
					// and a new episode inserted at the top, the item is found at 4 and 4 becomes
					// current.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(list.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index from a failed search is applied only if isValidIndex accepts it;
					// otherwise the list keeps its own index.
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				list.state = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist, in which case the new list is simply
			// handed over.
			audioService.setPlaylist(list);
			audioService.playerType = 2;
		}
	}

	/**
	 * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// Ask user to grant write settings permission
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The request code goes into pendingPermissionTrack and the track index into
		// pendingPermissionType, the same order handleStoragePermission uses, so onActivityResult
		// can call it with the two fields.
		pendingPermissionTrack = requestCode;
		pendingPermissionType = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionTrack = -1;
					pendingPermissionType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE: {
					// Opens the system settings screen for this package. Its result returns
					// through onActivityResult with WRITE_SETTINGS_MANAGE_REQUEST (50), while
					// decline and cancel clear the pending pair.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
					startActivityForResult(intent, WRITE_SETTINGS_MANAGE_REQUEST);
					break;
				}
				default:
					pendingPermissionTrack = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionTrack = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons, so callers switch on the button id. A cancel by back or
	 * outside touch goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS_MANAGE_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionTrack != -1 && pendingPermissionType != -1) {
					handleStoragePermission(pendingPermissionTrack, pendingPermissionType);
				}
			} else {
				pendingPermissionTrack = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The storage request codes are the ringtone group numbers (1 ringtone, 2 notification, 3
		// alarm), and pendingPermissionType supplies the track index. An empty grantResults array
		// counts as denied.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared whatever the outcome, including for request codes handled by
		// the base class.
		pendingPermissionTrack = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Attaches a PlaylistAdapter on the first call and later swaps in the new playlist and cache
	 * service. It then restores the saved scroll row and performs a deferred auto-play if the
	 * service is bound.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The activity serves as context and as both click and menu listener. The cache
			// service may still be null here; it arrives later through setCacheService.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21766));
		} else {
			PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (plAdapter != null) {
				plAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					plAdapter.setCacheService(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Auto-play does not interrupt the service: it starts only when the service is
			// stopped, or paused on a different playlist. The pending index is cleared whether or
			// not it played.
			if (pendingAutoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Reads "listIndex", defaulting to 0, and scrolls there.
	 */
	private void restoreScrollPosition() {
		// getPreferences(MODE_PRIVATE) is private to this activity, so the same "listIndex" key is read here
		// and in saveScrollAndState.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int scrollPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	/**
	 * The list is handed over through the manager's static slot; the SAVE action then has the
	 * service write it to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.action.SAVE", null, this, Podcast21766_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast21766_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
	 * PlaylistManagerReceiver start an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.action.LOAD", null, this, Podcast21766_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void saveScrollAndState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is fully visible, for example with an empty list, so 0 is stored instead.
			int itemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPos == -1) {
				itemPos = 0;
			}

			// Save settings
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemPos);
					if (playlist != null) {
						// The player state name and current index are stored too. commit writes
						// synchronously, so the values are on disk before the pause continues.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// A running metadata lookup is cancelled and the pending item dropped before the base
		// class tears the activity down.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is stored only while a lookup runs, and onCreate treats its presence as
		// a lookup in progress.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh status
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);

		// Save flag saying whether we need to refresh playlist
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		// Save flag saying whether the playlist can be expanded
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the activity returns from the background, an expandable list is brought up to date.
		// An EXPANDED manager status starts another expansion, SAVED reloads the file with the
		// 24-hour limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus managerStatus = Podcast21766_PlaylistManager.getStatus(this);
			if (managerStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (managerStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is bound, not started, with the START action and player type 2.
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			// Bind to audio service
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started before binding, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its importance to match this activity while bound.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;

			// Start service and then bind to it
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(LOCALIZED_AUDIO_CACHE_FILENAME);
		}

		// Register for audio cache service updates
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		// Register for audio service messages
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

		// Register for ringtone service messages
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register for playlist manager messages
		if (playlistReceiver == null) {
			// Playlist manager results for load, save, expand and error go to
			// PlaylistManagerReceiver.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * True when a service is bound and holds the same playlist as this screen, as judged by
	 * Playlist.isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Check storage permission, then set the track as ringtone, notification or alarm
	private void handleStoragePermission(int requestCode, int trackIndex) {
		// Stores the action and track so that a permission answer arriving later can resume the
		// request. They are cleared when the action runs or is declined.
		pendingPermissionTrack = requestCode;
		pendingPermissionType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, an explanation dialog comes first
			// and the permission is requested only on OK. Otherwise the system request is made at
			// once, with the group number as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Show explanation and request permission upon positive response
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionTrack = -1;
							pendingPermissionType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast21766.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingPermissionTrack);
							break;
						default:
							pendingPermissionTrack = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionTrack = -1;
						pendingPermissionType = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// The permission is already held, so the action runs directly and the pending pair is
		// cleared.
		switch (requestCode) {
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionTrack = -1;
		pendingPermissionType = -1;
	}

	// Create name of analytic event
	private static String getAnalyticsEventName() {
		// Returns "podcast_event": "Podcast" lowercased with "_event" appended.
		String eventName = "Podcast";
		return eventName.toLowerCase() + "_event";
	}

	@Override
	public void onStop() {
		super.onStop();
		// Save the playlist if necessary
		if (playlistExpandable && !Podcast21766_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even when only the bind request was made and the connection has not arrived yet,
		// since bindService was called in either case.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// The adapter drops its cache service before the service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((LoadTask) null);
		}

		// Ask cache service to save state
		AudioCacheService.requestSave(this, audioCacheService);

		// Close the cache service
		if (cacheServiceBound || cacheServiceStarted) {
			// requestSave ran just above while audioCacheService was still set; the reference is
			// cleared here along with the flags.
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		// Unregister receivers
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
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

		// Forget views
		trackTitleView = null;
		// Views are forgotten so that setStatusText and the progress code look them up again after
		// a restart.
		seekBar = null;

		// Stop refresh progress
		stopRefreshProgress();
	}

	// Kick off task to update cache state
	private void startCacheStateTask() {
		// Each call starts a new task and keeps only the latest one in cacheTask, which onStop
		// cancels.
		cacheTask = new UpdateCacheStateTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	private void setCurrentTimeText(String text) {
		// Looks up the time label lazily, because onCreate does not fetch it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True only when the cache service is bound and the file at its path exists; null or empty
	 * names give false. It reads the activity's field, not the task's captured copy.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService service = audioCacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * Makes the track current, hands this playlist to the service and sends PLAY with the index
	 * and, when the cache has stored progress, a SEEK_TO offset. If the adapter has no item at
	 * that index or no service is set, the method stops after setting the index.
	 */
	private void playTrackAt(int trackIndex) {
		// Set selected index
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (currentItem == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		if (audioCacheService != null) {
			// Only negative progress is left out; 0 is sent and plays from the start. For example,
			// a stored 90000 is sent as SEEK_TO 90000.
			int offset = audioCacheService.getProgress(currentItem.uri);
			if (offset >= 0) {
				intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", offset);
			}
		}
		startService(intent);
		trackTitleView = null;

		// Bind to the audio service if it isn't already bound
		if (!serviceBound) {
			// When the service is not bound yet, the same PLAY intent is used to bind, and
			// serviceStartRequested keeps onStart from binding again.
			serviceStartRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void setStatusText(String text) {
		// The text is remembered for onSaveInstanceState even when the title view cannot be found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service, to the playlist and to the "REPEAT_MODE" preference in the
	 * SoundBoardActivity preferences file. A toast appears only for a non-empty status.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Show status message
		if (status != null && status.length() > 0) {
			showStatusMessage(status);
		}
	}

	/**
	 * One Toast is reused, so quick repeat taps replace the message instead of queueing new
	 * toasts.
	 */
	private void showStatusMessage(String status) {
		if (status != null && status.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	// Set the track at the given index as the ringtone
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Verify that ringtones can be set
		if (!isExternalStorageMounted()) {
			// Checks run in order: external storage mounted, playlist present, valid index, not a
			// live stream, and for ringtones a phone radio. Each failure shows a toast and stops;
			// otherwise SetRingtoneService receives the item, folder and type.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Verify that content is set
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Get item
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Don't let user set live stream
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Don't let user set a ringtone on a device without a phone radio
		if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Launch service to set ringtone
		Intent setIntent = new Intent(this, SetRingtoneService.class);
		setIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
		setIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(setIntent);
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only or removed storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		// Determine whether we can save to external storage
		boolean mounted = false;
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			mounted = true;
		}
		return mounted;
	}

	/**
	 * Maps the three RingtoneManager types to names for the toasts. Any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(stringId);
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE rules one out.
	 * That blocks ringtones but not notification or alarm sounds.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reacts to audio service broadcasts only while the service holds this playlist. State changes
	 * redraw the list, position updates move the seek bar and label, and errors go to the title
	 * line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only process these intents if the playlist is playing on audio service
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatDurationMillis(position));
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts: status changes redraw the list, a DELETED uri in this playlist
	 * shows a toast, a LOADED cache file reruns the reconcile task, and error messages are shown
	 * as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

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
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast21766.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// Only the two files this screen uses trigger a reconcile; loads of other cache
				// files are ignored.
				if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(LOCALIZED_AUDIO_CACHE_FILENAME))) {
					startCacheStateTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast21766.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies manager results: a loaded or expanded list replaces the current one and is synced
	 * with the service, NOT_LOADED falls back to expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares the service
				// against the old list. A service with no playlist also counts as playing this
				// one.
				boolean isPlaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist newPlaylist = Podcast21766_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The loaded list gets repeat OFF and the current play order, overriding what
					// was saved with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();

					// Save updated list
					savePlaylist();

					// After the sync, the service is given the new list again when it held the old
					// list or none.
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports no saved list, the list is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist newPlaylist = Podcast21766_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();

					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// The spinner stops whether or not a list came back.
				stopRefreshProgress();
			} else if ("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for an unknown name,
					// so the STATUS extra must be an enum constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Background pass that reconciles the playlist's cache entries with the files on disk, the
	 * network policy and the playback state. It returns true when something changed, so
	 * onPostExecute redraws the list.
	 */
	final class UpdateCacheStateTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Captured at construction on the main thread. A task created while the cache service is
		 * unbound keeps null and changes nothing.
		 */
		private final AudioCacheService audioCacheService = Podcast21766.this.audioCacheService;

		public UpdateCacheStateTask() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast21766.this.playlist;
			AudioService audioService = Podcast21766.this.audioService;
			boolean updateUI = false;
			if (playlist != null && audioCacheService != null) {
				// NetworkPolicy decides both whether cached files may be used and whether queued
				// downloads may start.
				boolean canUseCache = NetworkPolicy.isCacheAvailable();
				boolean canDownload = NetworkPolicy.isDownloadAllowed();
				if (audioService != null) {
					boolean matchesSelection = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() is used when another playlist plays, so no item here
					// matches as selected.
					AudioItem currentItem = matchesSelection ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
					// The loop checks isCancelled, so onStop's cancel ends the pass between items.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String audioItemURI = audioItem.uri;
						boolean audioItemSelected = audioItem.isSameAs(currentItem);
						if (audioCacheService.contains(audioItemURI)) {
							CacheItem cachedItem = audioCacheService.getItem(audioItemURI);

							// Update pinned status if necessary
							if (cachedItem.pinned) {
								// A pinned entry is unpinned when the cache cannot be used or its
								// file is gone. An unpinned DOWNLOADED entry is pinned if its file
								// exists and is reset to NONE otherwise.
								if (!(canUseCache && cachedFileExists(cachedItem.fileName))) {
									audioCacheService.setPinned(audioItemURI, false);
									updateUI = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (canUseCache && cachedFileExists(cachedItem.fileName)) {
									audioCacheService.setPinned(audioItemURI, true);
								} else {
									audioCacheService.setStatus(audioItemURI, CacheItem.CacheState.NONE);
								}
								updateUI = true;
							}

							// Resume queued downloads or reset stale playback states
							CacheItem.CacheState status = cachedItem.state;
							// Queued entries restart downloading when downloads are allowed and
							// the item is remote and not live. PLAYING or STREAMING marks left on
							// tracks other than the selected one become STOPPED.
							if (canDownload && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									audioCacheService.download(audioItem.uri, false);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!matchesSelection || !audioItemSelected)) {
								audioCacheService.setStatus(audioItemURI, CacheItem.CacheState.STOPPED);
								updateUI = true;
							}
						}
						// The selected track's cache status mirrors the service: STREAMING or
						// PLAYING while it plays, PAUSED while paused, and unchanged otherwise.
						if (matchesSelection && audioItemSelected) {
							// Update state based on the audio service
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(audioItemURI, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setStatus(audioItemURI, CacheItem.CacheState.PLAYING);
								}
								updateUI = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(audioItemURI, CacheItem.CacheState.PAUSED);
								updateUI = true;
							}
						}
					}
				} else {
					// Without a service only the pin reconciliation runs, and entries needing no
					// change continue early so they do not set updateUI.
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String audioItemURI = audioItem.uri;
						if (audioCacheService.contains(audioItemURI)) {
							CacheItem cachedItem = audioCacheService.getItem(audioItemURI);

							// Update pinned status if necessary
							if (cachedItem.pinned) {
								if (canUseCache && cachedFileExists(cachedItem.fileName)) {
									continue;
								}
								audioCacheService.setPinned(audioItemURI, false);
							} else {
								if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (canUseCache && cachedFileExists(cachedItem.fileName)) {
									audioCacheService.setPinned(audioItemURI, true);
								} else {
									audioCacheService.setStatus(audioItemURI, CacheItem.CacheState.NONE);
								}
							}
							updateUI = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			// The boolean is autoboxed into the Object result.
			return updateUI;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateUI = (Boolean) result;
			// A cancelled task or a pass that changed nothing leaves the list as it is.
			if (!isCancelled() && updateUI && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
