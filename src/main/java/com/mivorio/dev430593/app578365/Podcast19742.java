/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and
 * per-episode actions through two bound services: an audio player service and an audio cache
 * service. The playlist is built straight from string-array resources or, when those arrays say it
 * can be expanded, comes from a playlist manager service that loads a saved JSON file or expands
 * the list and answers by local broadcast. onStart binds both services and registers four local
 * receivers, and onStop undoes all of it, so either service reference can be null between onStop
 * and the next connection. Whenever a service connects, a CacheSyncTask reconciles cache entries
 * with the playlist and the player, then the list is redrawn.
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
 * Acts as its own click listener for the transport buttons and as the adapter's episode click and
 * context-menu listener, so the adapter calls back into onEpisodeClick and onCreateEpisodeMenu
 * with a row index.
 */
public class Podcast19742 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
	/**
	 * Set only from the binder in audioServiceConnection and cleared in onDestroy; it stays null
	 * until the bind completes, which is why most uses check it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Together with audioCacheBindRequested this keeps onStart from binding the cache service
	 * twice: requested is set before the bind, bound once the connection arrives, and onStop
	 * clears both after unbinding.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;

	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recently started sync task; onStop cancels this one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
	 * each one maps to a single RingtoneManager type in setAsRingtone.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * stored permission request.
	 */
	private static final int WRITE_SETTINGS_RC = 50;

	/**
	 * Context-menu group ids. onCreateEpisodeMenu adds every entry under one of these groups with
	 * the row index as the item id, and onContextItemSelected switches on the group to pick the
	 * action.
	 */
	private static final int CM_GROUP_SHARE = 4;
	private static final int CM_GROUP_RINGTONE = 1;
	private static final int CM_GROUP_NOTIFICATION = 2;
	private static final int CM_GROUP_ALARM = 3;
	private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_GROUP_DOWNLOAD = 12;
	private static final int CM_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CM_GROUP_STREAM = 14;
	private static final int CM_GROUP_PLAY = 15;
	private static final int CM_GROUP_PAUSE = 16;
	private static final int CM_GROUP_STOP = 17;
	private static final int CM_GROUP_REWIND = 18;
	private static final int CM_GROUP_DELETE = 19;
	private static final int CM_GROUP_GET_INFO = 6;

	/**
	 * Ids for showDialog and removeDialog: GetTrackInfoDialogId is the progress dialog shown while
	 * metadata loads, SetTrackInfoDialogId the dialog that shows the result.
	 */
	private static final int SetTrackInfoDialogId = 2;
	private static final int GetTrackInfoDialogId = 3;

	/**
	 * The request and row index waiting on a permission or settings answer; -1 means none, and
	 * each path that finishes or abandons the request resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Filled in onCreate from ActivityHelper.getActivityIndex while still -1, then passed to
	 * ActivityHelper.getActivityTitle for fallback share text.
	 */
	int accentColor = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Inflated in onCreateDialog for SetTrackInfoDialogId; onPrepareDialog fills it from the
	 * trackInfo strings below and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog, kept as fields and written to the instance bundle so the
	 * dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Episode whose info is being fetched; set before showDialog(GetTrackInfoDialogId) and cleared
	 * when the lookup ends, fails or is cancelled. It is saved as a parcelable, and onCreate
	 * treats a restored non-null value as a lookup still pending.
	 */
	AudioItem assetInfoTask;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask cacheTask;
	/**
	 * Uri of the last live stream whose info download reported an error; onPrepareDialog compares
	 * against it to show empty info instead of downloading again. Volatile, so a write from any
	 * thread is visible to the next read.
	 */
	volatile String lastBadHtml;

	private int unsetTrackIndex = -0x20000001;
	private int unsetSeekPosition = -0x20000001;
	/**
	 * True when the resource arrays say the playlist can be expanded; then the list comes from the
	 * playlist manager service, the refresh action is kept, and onStop and onRestart save or
	 * reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * audioServiceStartRequested is set before bindService and audioServiceConnected when the
	 * binder arrives; onStart binds only if both are false, and onStop unbinds if either is true.
	 */
	private boolean audioServiceConnected = false;
	private boolean audioServiceStartRequested = false;
	/**
	 * When set, the first track plays as soon as both the playlist and the audio service are
	 * available; onCreate starts it at false.
	 */
	private boolean autoPlayPending;
	/**
	 * Gates for the ringtone, notification, alarm and share context actions; onContextItemSelected
	 * does nothing for a group whose flag is false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays, shown always in the toolbar, or
	 * is removed.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Static, so shared by every instance; onCreateEpisodeMenu offers the download entries only
	 * while it is true.
	 */
	private static boolean offlineDownloadsEnabled;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private LoadTask pendingCacheTask;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be
	 * navigated to.
	 */
	private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh item. Until then
	 * startRefreshProgress just sets refreshInProgress, and onCreateOptionsMenu replays it once
	 * the item exists; needRefreshAction decides whether the item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private String statusText;
	private int toolbarColor;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Created with the activity on the main thread, so runnables posted from task listeners run
	 * their dialog and view work on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on each run of blinkRunnable to flash the current-time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none; it is played and
	 * reset to -1 once the service connects or the playlist view updates.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Adopts the service's playlist or hands it ours, then starts a cache sync and any pending
	 * auto-play. The binder is a WeakBinder, and its reference can yield null, so audioService may
	 * still be null after this.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((WeakBinder)binder).reference.get();
			audioServiceConnected = true;
			// Nothing below runs until a playlist exists; if the playlist arrives later,
			// updatePlaylistView performs the same auto-play.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service that already holds a non-empty playlist keeps it, and if it is the
				// same playlist the activity switches to the service's instance so both share one
				// current index and state. An empty or missing service playlist is replaced with
				// ours.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// adopt the service's copy when it is the same playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				startCacheSync();
				// An explicit track from the intent wins over autoPlayPending, and both flags are
				// cleared so the play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so goto_current_track reflects the playlist the service now holds.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService is kept, and audioServiceStartRequested stays set, so onStop still
			// unbinds.
			audioServiceConnected = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service switches to the shared cache file and preloads this podcast's
			// file; the LOADED broadcast for either name later triggers another sync.
			audioCacheService = (AudioCacheService)((WeakBinder)binder).reference.get();
			audioCacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast19742_cache.dat");
			// Reactivates the player only when it already holds this same playlist.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService(audioCacheService);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// The adapter drops its cache service so rows stop reading state from a disconnected
			// service.
			pendingCacheTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService((LoadTask)null);
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible.
	 */
	private Blinker blinkRunnable = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Lower-cases the theme and appends "_event", giving "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		String code;
		String theme = "Podcast";
		code = theme.toLowerCase() + "_event";
		return code;
	}

	/**
	 * Copies the service position into the seek bar and time label, then reposts itself after 1000
	 * ms for as long as the service reports playing; once playback stops it is not rescheduled.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int currentPosition = audioService.getPosition();
			// A position of -1 still reaches the seek bar, but the label shows 0:00 rather than a
			// formatted negative duration.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);

				if (currentTimeView == null)
					currentTimeView = (TextView)findViewById(R.id.time_current);
				if (currentTimeView != null) {
					currentTimeView.setText(FormatUtils.formatDurationMillis(currentPosition));
				}
			}
			else {
				seekBar.setProgress(currentPosition);
				if (currentTimeView == null)
					currentTimeView = (TextView)findViewById(R.id.time_current);
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			boolean stillPlaying = audioService.isPlaying();
			if (stillPlaying) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Display rotation read at the end of onCreate; -1 if no display was returned.
	 */
	int rotation = -1;

	/**
	 * Restores dialog, status and refresh state from the bundle, then builds the playlist. If the
	 * manager is idle and the arrays are expandable it asks the service to load the saved JSON; if
	 * not expandable it builds the list directly from the four resource arrays. If the manager is
	 * already loading or expanding it only restores the refresh progress and waits for the
	 * broadcast.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19742_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (this.accentColor == -1)
			this.accentColor = ActivityHelper.getActivityIndex(this);

		boolean shouldLoadInfo = false;
		if (savedInstanceState != null) {
			// Either the info dialog was on screen or a lookup was pending; both make the load
			// below use a max age of 0 instead of a day.
			shouldLoadInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = shouldLoadInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			assetInfoTask = savedInstanceState.getParcelable("GettingTrackInfo");
			if (assetInfoTask != null)
				shouldLoadInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent passedIntent = this.getIntent();
		// Auto-play from the intent applies only to a fresh launch, so recreating the activity
		// does not start playback again.
		if (passedIntent != null && savedInstanceState == null) {
			this.autoPlayTrack = passedIntent.getIntExtra("AutoPlayTrack", -1);
			passedIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Podcast19742_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast19742_track_types, R.array.Podcast19742_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// 86400000 ms is 24 * 60 * 60 * 1000, one day; the value is passed to the manager
				// unchanged.
				long maxAgeMillis;
				if (this.showingTrackInfo || shouldLoadInfo) {
					maxAgeMillis = 0L;
				}
				else {
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Non-expandable case: the list comes only from the four parallel resource arrays
				// and is shown at once, with no service round trip.
				String path = "Podcast19742/podcast_playlist_6";
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = path;
				builder = builder.addTracks(this,
					R.array.Podcast19742_track_files,
					R.array.Podcast19742_track_titles,
					R.array.Podcast19742_track_descriptions,
					R.array.Podcast19742_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19742_Episode";
				this.playlist = builder.build();
				updatePlaylistView();
			}
		}
		else {
			// Only a fresh launch recomputes expandability; after recreation the bundle values
			// read above stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast19742_track_types, R.array.Podcast19742_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Expanding, not merely loading, shows the refresh progress until PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING status stops it.
			if (Podcast19742_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
    }

	/**
	 * A swatch colour of -1 keeps the previous toolbar colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchId) {
		if (swatchColor != -1)
			this.toolbarColor = swatchColor;
	}

	/**
	 * Asks the playlist manager service to load this podcast's saved JSON file; the answer arrives
	 * in PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
	 * expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.action.LOAD", null, this, Podcast19742_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19742_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it, and shows it in the track-title view,
	 * looking the view up again because onStop and playTrack clear it.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Seeds the manager with a playlist carrying this screen's name, modes and detail screen but
	 * no tracks added, then asks the service to expand it from the resource arrays and save the
	 * result to JSON. Refresh progress shows until the EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19742_PlaylistManager.class);

		String playlistKey = "Podcast19742/podcast_playlist_6";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = playlistKey;
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19742_Episode";

		// The seed goes through the manager's static current-playlist slot, the same slot
		// PlaylistManagerReceiver later reads the result from.
		Podcast19742_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19742_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19742_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19742_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19742_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19742_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call; afterwards it pushes the new playlist, and the cache
	 * service when bound, into the existing adapter. Then it restores the saved scroll position
	 * and runs any pending auto-play.
	 */
	private void updatePlaylistView() {
		if (this.recyclerView == null)
			return;

		if (this.recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast19742));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
				if (this.audioCacheService != null)
					adapter.setCacheService(this.audioCacheService);
			}
		}

		restoreListPosition();

		if ((this.playlist != null) && (this.audioService != null)) {
			boolean didAutoPlay = false;
			if (this.autoPlayTrack >= 0) {
				Playlist activePlaylist = this.audioService.getPlaylist();
				boolean autoPlayInCurrentPlaylist = this.playlist.isSamePlaylist(activePlaylist);
				// Auto-play does not interrupt: it starts only when the player is stopped, or
				// paused on a different playlist. Example: paused on this same playlist stays
				// paused, yet the flags are still cleared.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !autoPlayInCurrentPlaylist )) {
					playTrack(this.autoPlayTrack);
				}
				didAutoPlay = true;
				this.autoPlayTrack = -1;
			}
			else if (this.autoPlayPending) {
				didAutoPlay = true;
				Playlist activePlaylist = this.audioService.getPlaylist();
				boolean autoPlayInCurrentPlaylist = this.playlist.isSamePlaylist(activePlaylist);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !autoPlayInCurrentPlaylist )) {
					playTrack(0);
				}
			}
			if (didAutoPlay)
				this.autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(index);
       }
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's state name and current index, in this activity's private preferences. commit()
	 * writes synchronously, so the values are stored before onPause returns.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor ed = settings.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);

					if (playlist != null) {
						ed.putString("playerState", playlist.state.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Returns SEQUENTIAL; every playlist built or loaded on this screen takes its shuffle mode
	 * from here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = Playlist.ShuffleMode.SEQUENTIAL;
		if (value == null) {
			if (this.playlist != null)
				value = this.playlist.shuffleMode;
			else if (this.audioService != null)
				value = this.audioService.getShuffleMode();
			else
				value = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return value;
	}

	/**
	 * True only when both exist and the service holds the same playlist; AudioServiceReceiver uses
	 * it to skip broadcasts about other playlists, and the prev and next buttons to choose between
	 * the service and local stepping.
	 */
	private boolean isServicePlaylistCurrent() {
		if ((this.audioService == null) || (this.playlist == null))
			return false;

		return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * From API 23 (M) changing system settings needs a separate user grant, checked with
	 * Settings.System.canWrite; earlier versions report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	/**
	 * A missing telephony manager counts as having telephony, so only PHONE_TYPE_NONE blocks
	 * setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return true;

		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * setAsRingtone refuses with a toast unless the external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Looks the time view up again when onStop or a fresh start left it null.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * AsyncTask.execute runs on the default serial executor, so syncs started from both
	 * connections and the LOADED broadcast run one after another.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * Reads the field rather than taking the service as a parameter, so it gives false once onStop
	 * nulls audioCacheService; a null or empty name also gives false without touching the file
	 * system.
	 */
	private boolean cacheFileExists(String fileName) {
		AudioCacheService service = audioCacheService;
		return (service != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(service.getFilePath(fileName)).exists();
	}

	// Hands the reloaded playlist to the audio service, keeping its current track when it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist equals ours no remapping is needed. Otherwise only a
				// playlist that is the same one is adopted, and a different playlist returns
				// without touching the service.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Carries the current track over: the service's index is kept when the
					// reloaded list has the same item there, otherwise the playing item is
					// searched by identity and then by uri. Example: the item at old index 3 now
					// sits at 5, giving 5; not found gives -1 and the index is left as is.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Copies the service's playback state so rows show the same play or pause state as
				// the player.
				newPlaylist.state = this.audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, in which case the reloaded list is
			// handed over unchanged.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Reads the default play mode, binds the audio service with player type 2 in its intent, and
	 * starts plus binds the cache service, each only when not already bound or requested; an
	 * already bound cache just reselects its files. Then registers the four local receivers, each
	 * only if not registered, which onStop unregisters and nulls so the pairs stay balanced.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.streamType = PodcastPreferences.getDefaultPlayMode(this);

		if (!this.audioServiceConnected && !this.audioServiceStartRequested) {
			this.audioServiceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.audioCacheBound && !this.audioCacheBindRequested) {
			this.audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after this activity
			// unbinds in onStop.
			this.startService(intent);
			this.bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (this.audioCacheBound) {
			if (audioCacheService != null) {
				this.audioCacheService.switchFile("audio_cache.dat");
				this.audioCacheService.preloadFile("Podcast19742_cache.dat");
			}
		}

		// Each receiver is registered with LocalBroadcastManager, so it only gets broadcasts sent
		// in this app's process.
		if (this.audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, audioCacheFilter);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, playbackFilter);
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
		}
	}

	/**
	 * After coming back from the background, an expandable playlist is expanded again or reloaded
	 * with a one-day max age, depending on the manager's last status; any other status changes
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast19742_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Returning from the write-settings screen continues the stored request with the storage check
	 * when the grant was given, and drops it otherwise.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case WRITE_SETTINGS_RC: {
				if (canWriteSettings()) {
					if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
						requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			}
			break;
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adContainer);
	}

	/**
	 * Saves the list position on every pause so restoreListPosition can return to the same row.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * Releases what onStart acquired: saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the sync, unbinds both services, asks the cache service to
	 * save, unregisters all receivers and forgets cached views. The adapter loses its cache
	 * service before the unbind so rows stop using it.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (!Podcast19742_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.audioServiceConnected || this.audioServiceStartRequested) {
			this.unbindService(this.audioServiceConnection);
			this.audioServiceConnected = false;
			this.audioServiceStartRequested = false;
		}

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService((LoadTask)null);

		// Requested before the unbind, while audioCacheService still refers to the bound instance.
		AudioCacheService.requestSave(this, audioCacheService);

		if (this.audioCacheBound || this.audioCacheBindRequested) {
			this.unbindService(this.audioCacheConnection);
			this.audioCacheBound = false;
			this.audioCacheBindRequested = false;
			this.audioCacheService = null;
		}

		if (this.audioCacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are looked up again when next needed.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Cancels a running metadata task and clears the item and service references before the base
	 * class tears down.
	 */
	@Override
	public void onDestroy() {
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		this.assetInfoTask = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19742_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Saves what onCreate reads back, under the same keys. The scroll offset is read from the live
	 * dialog and saved only while the info dialog is showing; otherwise the key is absent and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.assetInfoTask != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.assetInfoTask);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View container = this.trackInfoView.findViewById(R.id.scrollview);
			if (container != null) {
				this.trackInfoScrollY = container.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstanceState.putString("StatusText", this.statusText);
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Removes the share and refresh items when not wanted. When refresh stays, its item is kept so
	 * a refresh started before the menu existed can now show its progress.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshInProgress) {
				startRefreshProgress();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoTrackItem != null) {
			boolean enableGotoTrack = false;
			if ((this.playlist != null) && (this.audioService != null)) {
				Playlist currentPlaylist = this.playlist;
				boolean haveCurrentPlaylist = currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				int currentTrackIndex = currentPlaylist.getCurrentIndex();
				if (haveCurrentPlaylist && (currentTrackIndex != -1))
					enableGotoTrack = true;
			}
			gotoTrackItem.setVisible(enableGotoTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The repeat items return true only when a playlist exists; without one they fall through to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
			}
			break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;

			case R.id.goto_current_track: {
				boolean scrolled = false;
				if ((this.playlist != null) && (this.audioService != null)) {
					Playlist currentPlaylist = this.playlist;
					boolean haveCurrentPlaylist = currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					if (haveCurrentPlaylist && (currentTrackIndex != -1)) {
						// Opens the episode screen on the current track and hands the playlist
						// over through the manager's static slot; CLEAR_TOP reuses an episode
						// screen already in the task instead of stacking another.
						Intent intent = new Intent(this, Podcast19742_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);

						Podcast19742_PlaylistManager.setCurrentPlaylist(currentPlaylist);

						this.startActivity(intent);
						scrolled = true;
					}
				}
				if (!scrolled) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			case R.id.share: {
				// Share text comes from the service's now-playing title and uri while it is
				// active, else from the playlist's current item, else from the activity title.
				String strShareText = "";
				if ((this.audioService != null) && this.audioService.isActive()) {
					String title = this.audioService.getNowPlayingText();
					// The no_track placeholder string counts as having no title.
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						strShareText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null) {
						if (strShareText.length() > 0)
							strShareText += " ";
						strShareText += audioItem.uri;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					Playlist currentPlaylist = this.playlist;
					strShareText = getShareText(currentPlaylist.getCurrentItem());
				}

				if (strShareText.length() == 0) {
					strShareText = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, this.accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, strShareText);
				this.startActivity(intent);
				return true;
			}

			case R.id.stop: {
				if (this.audioService != null) {
					// Stop is sent as a service intent built from the service's own class and stop
					// action.
					Intent service_intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(service_intent);
				}
				return true;
			}

			case R.id.refresh: {
				// The scroll position is saved first, so restoreListPosition can return to the
				// same row after the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast19742");
				return true;
			}

			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Wraps the play intent so the cache service can start playback after a download finishes; a
     * distinct requestCode keeps PendingIntents for different downloads from matching each other.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String itemTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, itemIndex, itemTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for the audio service with track index, player type 2, playlist id,
	 * manager prefix and an optional title, plus a PendingIntent the service can fire to load this
	 * podcast's saved playlist.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int itemIndex, String itemTitle) {
        Intent startPlayerIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);

		startPlayerIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", itemIndex);
		startPlayerIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

		if (playlist != null)
			startPlayerIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		String playlistManagerPrefix = Podcast19742_PlaylistManager.getPackagePrefix();

		startPlayerIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
		if ((itemTitle != null) && !itemTitle.isEmpty())
			startPlayerIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", itemTitle);

		Intent loadPlaylistIntent = Podcast19742_PlaylistManager.createLoadIntent(context, "Podcast19742_playlist.json");

        PendingIntent playlistIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
		startPlayerIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

		return startPlayerIntent;
    }
    
	/**
	 * Builds "title (album, artist, date) uri" from whichever parts are non-empty and wraps it in
	 * the listening_to string. Example: a title T with only an artist A and a year gives "T (A,
	 * date) uri". With no title the uri is used alone.
	 */
	private String getShareText(AudioItem item) {
		String strShareText = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean haveAlbum = (album != null) && (album.length() > 0);
			boolean haveArtist = (artist != null) && (artist.length() > 0);
			boolean haveYear = (year != null) && (year.length() > 0);
			strShareText = item.title;
			if (haveAlbum || haveArtist || haveYear) {
				strShareText += " (";
				if (haveAlbum) {
					strShareText += album;
					if (haveArtist) {
						strShareText += ", " + artist;
					}
					if (haveYear) {
						// DateParser turns the year field into a Date, which is formatted with the
						// abbreviated date flags.
						Date date = DateParser.parse(year);
						strShareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (haveArtist) {
					strShareText += artist;
					if (haveYear) {
						Date date = DateParser.parse(year);
						strShareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (haveYear) {
					Date date = DateParser.parse(year);
					strShareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				strShareText += ")";
			}
			if (strShareText.length() > 0)
				strShareText += " ";
			strShareText += item.uri;
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			strShareText = item.uri;
		}
		strShareText = getString(R.string.listening_to, strShareText);
		return strShareText;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
	 * trackInfo fields; for the progress dialog it starts the matching lookup: remote stream info
	 * for live streams, embedded metadata for assets, or stream metadata for other items.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case SetTrackInfoDialogId: {
				if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
					TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = getString(R.string.track_has_no_title);
						if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
							title = this.trackInfoTitle;
						titleTextView.setText(title);
					}

					View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					// Each section hides its heading and divider together with the text, so an
					// empty field leaves no blank gap.
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Posted so the scroll runs after the new text is laid out, restoring
							// the saved offset.
							final ScrollView container = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (container != null) {
								container.post(new Runnable() {
									@Override
									public void run() {
										container.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
			} break;

			case GetTrackInfoDialogId : {
				final AudioItem item = this.assetInfoTask;
				// The removal and toast are posted to the handler, so they run after this prepare
				// call returns.
				if (item == null) {
					if (this.handler != null)
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GetTrackInfoDialogId);
								Toast.makeText(Podcast19742.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					return;
				}

				if (item.type.isLiveStream()) {
					// A stream whose last info download failed, or one with a null uri, is shown
					// with empty info instead of downloading again.
					if (!isNotLastBadUrl(item.uri)) {
						showStreamInfo(item, StreamInfo.empty());
						return;
					}

					this.assetInfoTask = item;

					RemoteTrackInfoTask.DownloadListener listener = new StreamInfoTask_Listener(item);

					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
					this.cacheTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				}
				else {
					this.assetInfoTask = item;

					TrackInfoListener listener = new AssetInfoTask_Listener(item);

					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						this.cacheTask = assetTask;

						// Asset uris are relative to the playlist's folder when it has one.
						// Example: folder "a" and uri "b.mp3" open "a/b.mp3".
						try {
							String path = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							if ((folder != null) && (!"".equals(folder)))
								path = folder + "/" + path;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the info dialog still appears with
							// the item's own title and description.
							e.printStackTrace();
							this.cacheTask = null;
							this.assetInfoTask = null;
							if (this.handler != null)
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										showStreamInfo(item, StreamInfo.empty());
									}
								});
						}
					}
					else {
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						this.cacheTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} break;
		}
	}

	/**
	 * Cancelling the progress dialog stops the running task and removes the dialog so the next
	 * showDialog creates it again; the info dialog's OK and cancel clear showingTrackInfo so it is
	 * not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case GetTrackInfoDialogId : {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (cacheTask != null) {
							cacheTask.cancel(true);
							cacheTask = null;

							assetInfoTask = null;
							removeDialog(GetTrackInfoDialogId);
						}
					}
				});
				break;
			}

			case SetTrackInfoDialogId : {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info)
						.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
					})
					.create();
				break;
			}

			default : {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Sets the local current index, then needs the adapter's item for that row; with no item
	 * nothing is sent. The service gets our playlist and a PLAY intent for the index.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);
		if (item == null)
			return;

		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            // Resumes at the cache service's saved progress when it is 0 or more. Example: saved 0
            // sends SEEK_TO 0; -1 sends no SEEK_TO.
            if (this.audioCacheService != null) {
				int seekTo = this.audioCacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
				}
            }
			this.startService(intent);

			this.trackTitleView = null;
			// If the service was not bound yet, binds with the same intent so the connection
			// callback can set up the playlist when it arrives.
			if (!this.audioServiceConnected) {
				this.audioServiceStartRequested = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage, a playlist, a valid item, not a live stream, and
	 * telephony for ringtones only, toasting the first failure. The work goes to
	 * SetRingtoneService, which answers by local broadcast.
	 */
	private void setAsRingtone(int menuItemIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist playlist = this.playlist;
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(menuItemIndex))
			item = playlist.getItem(menuItemIndex);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
		this.startService(intent);
	}

	/**
	 * Only the three RingtoneManager types used on this screen have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * With the menu item present the progress shows at once and the pending flag is cleared;
	 * before the menu exists the flag is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}
	/**
	 * Clears the pending flag even when no menu item exists, so a later menu build does not start
	 * progress again.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Publishes the current playlist through the manager's static slot and asks the service to
	 * write it to this podcast's JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.action.SAVE", null, this, Podcast19742_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19742_playlist.json");
		Podcast19742_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

    /**
     * Remembers the request so an asynchronous answer can finish it. Without write-storage
     * permission it shows a rationale dialog when the system asks for one, else requests directly;
     * with it, the ringtone action runs at once and the pending fields are reset.
     */
    private void requestStoragePermission(int request, int itemIndex) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request doubles as the permission request code, so
                                // onRequestPermissionsResult maps it back to the ringtone type.
                                ActivityCompat.requestPermissions(Podcast19742.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            return;
        }
        switch (request) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult with WRITE_SETTINGS_RC picks the stored request up again.
     */
    private void requestWriteSettingsPermission(int request, int itemIndex) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionItem = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        startActivityForResult(intent, WRITE_SETTINGS_RC);
                        break;
                    }

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

	/**
	 * An empty grant array, which comes from an interrupted request, or a denial does nothing. The
	 * pending fields are reset in every case, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionItem = -1;
	}

    /**
     * True for a non-null uri other than the last failed one; a null uri gives false.
     */
    private boolean isNotLastBadUrl(String message) {
        return ((message != null) && (!message.equals(lastBadHtml)));
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	/**
	 * Ends the lookup: clears the task fields at once, then on the main thread swaps the progress
	 * dialog for the info dialog filled from streamInfo, scrolled to the top.
	 */
	private void showStreamInfo(final AudioItem item, final StreamInfo streamInfo) {
		this.cacheTask = null;
		this.assetInfoTask = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GetTrackInfoDialogId);
					setStreamTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SetTrackInfoDialogId);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * A real StreamInfo, not the shared empty one (compared by reference), adds the current song
	 * under the station title and builds a status block with online state, listeners, peak, max
	 * and bitrate, one per line. Example: status 1 with 10 current and 7 unique listeners starts
	 * with the online line, then a listeners line with 10 and 7. Artist, album and year are
	 * cleared in both branches.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String separator = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
			else
				trackInfoTitle = item.title;
			shoutcastText = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and,
	 * when the service holds this playlist, with the player's state. It returns whether anything
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on a worker thread, so it reads the three fields once and works only with those
		 * copies.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean anyChanges = false;
			// The fields are read once, so the main thread can replace or clear them while this runs.
			final Playlist playlist = Podcast19742.this.playlist;
			final AudioCacheService audioCacheService = Podcast19742.this.audioCacheService;
			final AudioService audioService = Podcast19742.this.audioService;

			// Without both a playlist and the cache service nothing is reconciled and the result
			// is false.
			if ((playlist == null) || (audioCacheService == null)) {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
				return anyChanges;
			}

			// When downloadMode is false no file is checked, and cacheFileExists stays false for
			// every entry.
			boolean downloadMode = NetworkPolicy.isCacheAvailable();
			boolean autoDownloadMode = NetworkPolicy.isDownloadAllowed();

			if (audioService != null) {
				boolean playlistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
				// Stays AudioItem.empty() unless the service holds this playlist, in which case it
				// is the item being played.
				AudioItem currentItem = AudioItem.empty();
				if (playlistRunning)
					currentItem = audioService.getCurrentItem();
				int itemCount = playlist.size();
				for (int itemIndex = 0; (itemIndex < itemCount) && (!isCancelled()); itemIndex++) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isCurrentPlaylistItem = item.isSameAs(currentItem);
					if (audioCacheService.contains(uri)) {
						CacheItem cacheItem = audioCacheService.getItem(uri);
						// A pinned entry is unpinned when its file cannot be confirmed; an
						// unpinned DOWNLOADED entry is pinned when its file exists and reset to
						// NONE otherwise.
						if (cacheItem.pinned) {
							boolean hasWIFI = downloadMode;
							boolean cacheFileExists = false;
							if (hasWIFI) {
								cacheFileExists = cacheFileExists(cacheItem.fileName);
							}
							if (!cacheFileExists) {
								audioCacheService.setPinned(uri, false);
								anyChanges = true;
							}
						}
						else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFileExists = false;
								boolean hasWIFI = downloadMode;
								if (hasWIFI) {
									cacheFileExists = cacheFileExists(cacheItem.fileName);
								}
								if (cacheFileExists) {
									audioCacheService.setPinned(uri, true);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								anyChanges = true;
							}
						}
						CacheItem.CacheState desiredState = cacheItem.state;
						// Queued entries start downloading when downloads are allowed, but only
						// for remote items that are not live streams. A PLAYING or STREAMING mark
						// on any item other than the current one of the running playlist becomes
						// STOPPED.
						if ((autoDownloadMode) && (desiredState == CacheItem.CacheState.QUEUED)) {
							if ((item.isRemote() && (!item.type.isLiveStream()))) {
								audioCacheService.download(item.uri, false);
							}
						}
						else if ((desiredState == CacheItem.CacheState.PLAYING) || (desiredState == CacheItem.CacheState.STREAMING)) {
							if ((!playlistRunning) || (!isCurrentPlaylistItem)) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								anyChanges = true;
							}
						}
					}
					// The current item's entry mirrors the player: STREAMING or PLAYING while
					// playing, PAUSED when paused; in any other state the entry is left alone.
					if ((playlistRunning) && (isCurrentPlaylistItem)) {
						CacheItem.CacheState state = CacheItem.CacheState.NONE;
						if (audioService.isPlaying()) {
							if (audioService.isStreaming())
								state = CacheItem.CacheState.STREAMING;
							else
								state = CacheItem.CacheState.PLAYING;
						}
						else if (audioService.isPaused())
							state = CacheItem.CacheState.PAUSED;
						else
							continue;

						audioCacheService.setStatus(uri, state);
						anyChanges = true;
					}
				}
			}
			else {
				// Without the audio service only the file checks run; play states are left
				// untouched.
				int itemCount = playlist.size();
				for (int itemIndex = 0; (itemIndex < itemCount) && (!isCancelled()); itemIndex++) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item == null)
						continue;
					String uri = item.uri;
					if (audioCacheService.contains(uri)) {
						CacheItem cacheItem = audioCacheService.getItem(uri);
						if (cacheItem.pinned) {
							boolean hasWIFI = downloadMode;
							boolean cacheFileExists = false;
							if (hasWIFI) {
								cacheFileExists = cacheFileExists(cacheItem.fileName);
							}
							if (!cacheFileExists) {
								audioCacheService.setPinned(uri, false);
								anyChanges = true;
							}
						}
						else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFileExists = false;
								boolean hasWIFI = downloadMode;
								if (hasWIFI) {
									cacheFileExists = cacheFileExists(cacheItem.fileName);
								}
								if (cacheFileExists) {
									audioCacheService.setPinned(uri, true);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								anyChanges = true;
							}
						}
					}
				}
			}
			return anyChanges;
		}

		/**
		 * Runs on the main thread; a cancelled task or a pass without changes leaves the list as
		 * is.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean shouldUpdate = ((Boolean)result);
			if ((!isCancelled()) && shouldUpdate) {
				if (Podcast19742.this.recyclerView != null) {
					RecyclerView.Adapter adapter = Podcast19742.this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Negative indexes are ignored. The playlist is handed over through the manager's static slot,
     * and the episode intent is passed to AdHelper.showInterstitial wrapped in an IntentLauncher.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast19742_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast19742_PlaylistManager.setCurrentPlaylist(this.playlist);

		IntentLauncher launcher = new IntentLauncher(this, intent);
		AdHelper.showInterstitial(this, launcher);
    }

    /**
     * Builds the context menu for one row, each entry using the row index as its id. Remote
     * uncached items get download, cancel, stream and transport entries by cache state; other
     * items get play, pause, stop, rewind and delete by playback state. Without the cache service
     * only the header and the share entry can be added.
     */
    @Override
	public void onCreateEpisodeMenu(ContextMenu menu, int index) {
        if (this.playlist == null)
            return;
		if (playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (this.audioCacheService != null) {
				if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!audioCacheService.isCached(item.uri))) {
					if (offlineDownloadsEnabled) {
						String uri = item.uri;
						boolean canDownload = false;
						if (this.audioCacheService != null) {
							CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
							// Download is offered unless the entry is queued, downloading,
							// downloaded or playing; download-and-play is also withheld while the
							// entry is streaming.
							canDownload = (state != CacheItem.CacheState.QUEUED)
									&& (state != CacheItem.CacheState.DOWNLOADING)
									&& (state != CacheItem.CacheState.DOWNLOADED)
									&& (state != CacheItem.CacheState.PLAYING);
						}
						if (canDownload) {
							if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CM_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CM_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					boolean isDownloading = false;
					if (this.audioCacheService != null) {
						CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
						isDownloading = (state == CacheItem.CacheState.DOWNLOADING);
					}
					if (isDownloading) {
						menu.add(CM_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}

					String streamUri = item.uri;
					boolean canStream = false;
					if (this.audioCacheService != null) {
						CacheItem.CacheState streamState = this.audioCacheService.getStatus(streamUri);
						// Stream is offered unless the entry is already streaming, downloading,
						// downloaded or playing.
						canStream = (streamState != CacheItem.CacheState.STREAMING)
								&& (streamState != CacheItem.CacheState.DOWNLOADING)
								&& (streamState != CacheItem.CacheState.DOWNLOADED)
								&& (streamState != CacheItem.CacheState.PLAYING);
					}
					if (canStream) {
						menu.add(CM_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
					}
					// Pause, stop and rewind act on the player, so they apply only to the row the
					// service is on in this same playlist; other rows can only rewind their saved
					// progress.
					boolean transportTarget = false;
					if ((this.audioService != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
						if (this.playlist.isCurrent(index)) {
							transportTarget = true;
						}
					}

					if (transportTarget && this.audioService.isPlaying()) {
						menu.add(CM_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					if (transportTarget && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(CM_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
							menu.add(CM_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else {
						if (this.audioCacheService.getProgress(item.uri) > 0) {
							menu.add(CM_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else {
					boolean transportTarget = false;
					if ((this.audioService != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
						if (this.playlist.isCurrent(index)) {
							transportTarget = true;
						}
					}

					// For local or cached items the playlist's own state picks the entries.
					// Example: Playing on the current row offers pause and stop but not play;
					// Stopped offers play only, plus rewind when the position is above 0.
					AudioService.PlaybackState state = this.playlist.state;
					if ((!transportTarget) || (state != AudioService.PlaybackState.Playing)) {
						menu.add(CM_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
					}

					if (transportTarget) {
						if ((state == AudioService.PlaybackState.Playing)
						|| 	(state == AudioService.PlaybackState.Preparing))
							menu.add(CM_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
						if ((state != AudioService.PlaybackState.Stopped))
							menu.add(CM_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

						if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
							menu.add(CM_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else {
						if (this.audioCacheService.getProgress(item.uri) > 0) {
							menu.add(CM_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}

					if ((item != null) && (this.audioCacheService.isCached(item.uri))) {
						menu.add(CM_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (this.shareEnabled)
				menu.add(CM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the row index and the group the action; an id of -1 and unknown groups
	 * go to the base class, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		int menuItemGroup = item.getGroupId();
		switch (menuItemGroup) {
			case CM_GROUP_RINGTONE: {
				// Each sound-setting action first needs write-settings access, then storage
				// permission; either step may finish later in a callback.
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
					}
				}
			}
			break;

			case CM_GROUP_NOTIFICATION: {
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
					}
				}
			}
			break;

			case CM_GROUP_ALARM: {
				if (this.alarmEnabled) {
					if (canWriteSettings())
						requestStoragePermission(PERMISSION_REQUEST_ALARM, itemIndex);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemIndex);
				}
			}
			break;

			case CM_GROUP_SHARE: {
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					else {
						AudioItem menuItem = this.playlist.getItem(itemIndex);
						if (menuItem != null) {
							String strShareText = getShareText(menuItem);
							if (strShareText.length() == 0) {
								strShareText = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, this.accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, strShareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					if (intent != null)
						this.startActivity(intent);
				}
			}
			break;

			case CM_GROUP_DOWNLOAD_AND_PLAY: {
				Playlist playlist = this.playlist;
				AudioItem menuItem = null;
				if (playlist != null)
					menuItem = playlist.getItem(itemIndex);
				// Download actions apply only to remote items that are not live streams.
				if ((menuItem == null) || (!menuItem.isRemote()) || (menuItem.type.isLiveStream()))
					break;

				int requestCode = RequestCodes.next();
				PendingIntent intent = createPlayPendingIntent(this, this.playlist, itemIndex, menuItem.title, requestCode);
				if (intent != null) {
					// Without a bound cache service the same request goes out as a DOWNLOAD intent
					// with the AUTOPLAY extras.
					if (this.audioCacheService != null) {
						this.audioCacheService.downloadFile(menuItem.uri, false, true, intent);
					}
					else {
						Intent startIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", menuItem.uri);
						startIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
						startIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", intent);
						this.startService(startIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast19742");
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
            }
            break;

			case CM_GROUP_DOWNLOAD: {
				Playlist playlist = this.playlist;
				AudioItem menuItem = null;
				if (playlist != null)
					menuItem = playlist.getItem(itemIndex);
				if ((menuItem == null) || (!menuItem.isRemote()) || (menuItem.type.isLiveStream()))
					break;

                if (this.audioCacheService != null) {
					this.audioCacheService.download(menuItem.uri, false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", menuItem.uri);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					this.startService(intent);
				}
			}
			break;

			case CM_GROUP_CANCEL_DOWNLOAD: {
				Playlist playlist = this.playlist;
                AudioCacheService audioCacheService = this.audioCacheService;
                if ((playlist != null) && (audioCacheService != null)) {
					AudioItem menuItem = playlist.getItem(itemIndex);
					if (menuItem != null) {
						audioCacheService.cancelDownload(menuItem.uri);
					}
				}
			}
			break;

			// Play and stream share the same path through playTrack.
			case CM_GROUP_PLAY:
			case CM_GROUP_STREAM: {
				playTrack(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast19742");
			}
			break;

			// Pause is sent only for the row the service is on in this playlist; other rows are
			// ignored, and stop below follows the same rule.
			case CM_GROUP_PAUSE: {
				if ((this.audioService != null) && (this.playlist != null)) {
					AudioService audioService = this.audioService;
					boolean transportTarget = false;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (this.playlist.isCurrent(itemIndex)) {
							transportTarget = true;
						}
					}
					if (transportTarget) {
						audioService.playerType = 2;
						this.audioService.setActive(true);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

			case CM_GROUP_STOP: {
				if ((this.audioService != null) && (this.playlist != null)) {
					AudioService audioService = this.audioService;
					boolean transportTarget = false;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (this.playlist.isCurrent(itemIndex)) {
							transportTarget = true;
						}
					}
					if (transportTarget) {
						audioService.playerType = 2;
						this.audioService.setActive(true);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

			// On the playing row it seeks the player to 0 and clears saved progress; on other rows
			// it clears only the saved progress, so playTrack sends SEEK_TO 0 instead of resuming.
			case CM_GROUP_REWIND: {
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean transportTarget = false;
					boolean changed = false;
					AudioService audioService = this.audioService;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (this.playlist.isCurrent(itemIndex)) {
							transportTarget =  true;
						}
					}
					if (transportTarget) {
						this.audioService.playerType = 2;
						this.audioService.setActive(true);
						this.audioService.seekTo(0);

						if (this.audioCacheService != null) {
							String currentUri = this.playlist.getUri(itemIndex);
							this.audioCacheService.setProgress(currentUri, 0);
						}
						changed = true;
					}
                    else {
						if (this.audioCacheService != null) {
							String currentUri = this.playlist.getUri(itemIndex);
							this.audioCacheService.setProgress(currentUri, 0);
							changed = true;
						}
                    }
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// Without a bound cache service the delete goes out as a DELETE intent; either way the
			// DELETED broadcast brings the toast.
			case CM_GROUP_DELETE: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem menuItem = playlist.getItem(itemIndex);
					if (menuItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(menuItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", menuItem.uri);
							this.startService(intent);
						}
					}
				}
			}
			break;

			case CM_GROUP_GET_INFO: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem menuItem = playlist.getItem(itemIndex);
					if (menuItem != null) {
						// Must be set before showDialog, because onPrepareDialog reads it to
						// choose and start the lookup.
						this.assetInfoTask = menuItem;

						showDialog(GetTrackInfoDialogId);
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Receives metadata for an item that is not a live stream; the task fields are cleared at once
	 * and all dialog work is posted to the main thread.
	 */
	private class AssetInfoTask_Listener implements TrackInfoListener {
		private AudioItem item;

		public AssetInfoTask_Listener(AudioItem item) {
			this.item = item;
		}

		public void onError(String message) {
			cacheTask = null;
			assetInfoTask = null;
			if (handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GetTrackInfoDialogId);
					}
				});
		}
		/**
		 * A null info still opens the dialog, with only the title and description filled in.
		 */
		@Override
		public void onTrackInfo(final TrackInfo info) {
			cacheTask = null;
			assetInfoTask = null;
			if (handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GetTrackInfoDialogId);

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";

						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(SetTrackInfoDialogId);
					}
				});
		}
	}

	/**
	 * Passes stream info straight to showStreamInfo; an error only records the uri, so the next
	 * info request for it shows empty info at once.
	 */
	private class StreamInfoTask_Listener implements RemoteTrackInfoTask.DownloadListener {
		private AudioItem item;

		public StreamInfoTask_Listener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onError(String message, int code) {
			lastBadHtml = item.uri;
		}
		@Override
		public void onStreamInfo(final StreamInfo result) {
			showStreamInfo(item, (StreamInfo) result);
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces ours, is synced into
	 * the service and redrawn; a failed load starts an expand; an expanding error stops the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent){
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean switchToPlaylist = false;
				// Decided before the playlist is replaced: the service follows along only if it
				// had no playlist or already held this one.
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					switchToPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast19742_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

                    updatePlaylistView();
					// A freshly loaded list is written back at once; the expanded case has no such
					// call because expandPlaylist asked the manager to save after expanding.
					savePlaylist();
                    if (switchToPlaylist) {
						Podcast19742.this.audioService.setPlaylist(playlist);
                        Podcast19742.this.audioService.playerType = 2;
                    }
                    Podcast19742.this.supportInvalidateOptionsMenu();
                }
            }
			else if ("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean switchToPlaylist = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					switchToPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast19742_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updatePlaylistView();
					if (switchToPlaylist) {
						Podcast19742.this.audioService.setPlaylist(playlist);
						Podcast19742.this.audioService.playerType = 2;
					}
					Podcast19742.this.supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (errorMessage != null) {
					// The STATUS extra holds a PlaylistStatus constant name; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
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
		public void onReceive (Context context, Intent intent){
			String intentAction = intent.getAction();
			if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

    /**
     * Redraws rows on status changes, toasts when a file from this playlist was deleted or the
     * cache reports an error, and syncs again when either of this screen's cache files finishes
     * loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String intentAction = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)
                    || "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
						Toast.makeText(Podcast19742.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(intentAction)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (filename != null) {
					// Only the two files chosen in the cache connection trigger a sync; loads of
					// any other file are ignored.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast19742_cache.dat")) {
						startCacheSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(intentAction))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast19742.this,
							errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Acts only while the service holds this playlist: state changes redraw rows, position updates
	 * move the seek bar and time label, and errors go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent){
			String intentAction = intent.getAction();
			if (!isServicePlaylistCurrent()) {	// ignore if this doesn't concern us
				return;
			}
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(intentAction))
			{
				intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (seekBar != null) {
					// The position from the broadcast is used both for the seek bar and,
					// formatted, for the time label.
					int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(intentAction))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
    }

	/**
	 * Transport buttons: play, pause and stop go to the service whenever it is bound; prev and
	 * next go to the service when it holds this playlist, otherwise they step the local current
	 * index and redraw.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (this.audioService != null) {
				Intent service_intent = null;
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				service_intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// Play starts at the playlist's current index, or 0 without a playlist, and hands
				// the service our playlist first.
				service_intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", this.playlist != null ? playlist.getCurrentIndex() : 0);
				service_intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				if (service_intent != null) {
					this.startService(service_intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast19742");
				}
			}
		}
		else if (viewId == R.id.pause) {
			if (this.audioService != null) {
				Intent service_intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(service_intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (this.audioService != null) {
				Intent service_intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(service_intent);
			}
		}
		else if (viewId == R.id.prev) {
			if (isServicePlaylistCurrent()) {
				Intent service_intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(service_intent);
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isServicePlaylistCurrent()) {
				Intent service_intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(service_intent);
			}
			else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode newMode;
			String newModeText;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				newMode = Playlist.ShuffleMode.SHUFFLE;
				newModeText = getString(R.string.audio_shuffle_is_on);
			}
			else {
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				newModeText = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// newMode is the current mode, so each click moves on to the next one.
			Playlist.RepeatMode newMode = ((this.playlist != null) && (this.playlist.repeatMode != null)) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast naming
			// the new mode.
			switch (newMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;

				default:
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its enum name under
	 * REPEAT_MODE in a named preferences file; a null or empty text, as passed from the options
	 * menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String newModeText) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(newMode);
		if (this.playlist != null)
		    this.playlist.repeatMode = newMode;
		String settingsName = "com.mivorio.dev430593.app578365.SoundBoardActivity";
		SharedPreferences settings = this.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", newMode.name());
				ed.commit();
			}
		}
		if ((newModeText != null) && (newModeText.length() > 0))
			showToast(newModeText);
	}

	/**
	 * Reuses one Toast, so quick repeated clicks replace the message instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
	        if (toast == null)
	            toast = Toast.makeText(Podcast19742.this, "", Toast.LENGTH_SHORT);
	        if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
