/*
 * Shows a podcast's episode list, plays episodes through a bound audio service, and downloads or
 * deletes them through a bound cache service, while a playlist manager service loads, expands and
 * saves the list in the background. onCreate chooses between a fixed list built from resource
 * arrays and an expandable list requested from the manager, whose answers arrive as local
 * broadcasts to the receivers registered in onStart and dropped in onStop. The fields playlist,
 * audioService and audioCacheService are shared by the two connections, the receivers, the menus
 * and CacheSyncTask, which runs in the background and marks each row's cache state against the
 * player. Context menu groups lead to play, download, rewind, delete, share, track info and
 * ringtone actions, and the ringtone actions first pass through the write settings and storage
 * permission requests.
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
import android.content.pm.PackageManager;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The playlist screen of Podcast 20742. Its playlist is loaded, expanded and saved by
 * Podcast20742_PlaylistManager, played by AudioService and downloaded by AudioCacheService. The
 * track info lookup of dialog 3 reports to Podcast20742$15 (stream status) or $16 (tags); $17 and
 * $18 close it when the file cannot be opened or no track is pending.
 */
public class Podcast20742 extends MivorioActivity implements
View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener
{
	/**
	 * Static, so every instance of this screen shares it; isParentReachable is the only place that
	 * asks it anything.
	 */
	private static MivorioActivity.NavigationChecker parentNavigator = new MivorioActivity.NavigationChecker();

	/**
	 * The one file the manager loads from and saves to. The load, expand and save requests and the
	 * load intent carried by each play intent all name it, so they stay on the same list.
	 */
	private static final String PLAYLIST_FILE = "Podcast20742_playlist.json";
	/** A saved playlist younger than a day (1000 * 60 * 60 * 24 ms) is loaded, not expanded. */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * requestCode is used as the PendingIntent request code. Distinct codes stop the system from
	 * merging play intents that differ only in their extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		// With flags 0, getService hands back an existing PendingIntent when one matches this
		// request code and intent, and that one keeps its older extras. A new request code
		// therefore gets a fresh intent.
		Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Player type 2 is the same value this screen writes into audioService.playerType everywhere
	 * else. When playlist is null, the intent carries no playlist id.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast20742_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", trackTitle);
		}
		Intent loadIntent = Podcast20742_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILE);
		// A load request for PLAYLIST_FILE travels inside the play request as a PendingIntent,
		// with its own request code from RequestCodes.next(). Whoever fires it asks the manager to
		// load this screen's playlist file.
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * The list on screen. When the audio connection finds the service already playing the same
	 * playlist, this field is set to the service's own object, so index changes made here are the
	 * ones the player sees.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a feed the manager must expand. Only then are load,
	 * save, restart refresh and the refresh menu item used.
	 */
	private boolean playlistExpandable;
	/**
	 * Restored as NeedRefreshAction; onCreateOptionsMenu keeps the refresh item only while this is
	 * true.
	 */
	private boolean needRefreshAction;
	/**
	 * Saved as StartProgressWhenActionReady, so a refresh that is running during rotation shows
	 * its spinner again in the new menu.
	 */
	private boolean refreshInProgress;
	private MenuItem refreshItem;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before it starts a
	 * new one, and onStop cancels the last one.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Created with the activity on the main thread, so the runnables posted to it, such as the
	 * dialog changes in showTrackInfo, run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Made once by showMessage and reused afterwards.
	 */
	private Toast toast;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private String statusText;
	/**
	 * Stays -1 until onCreate fills it; the share action uses it to name this screen when nothing
	 * is playing.
	 */
	int activityIndex = -1;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in the connection callback. audioBindRequested covers the gap
	 * between bindService and that callback, so onStart does not bind twice and onStop still
	 * unbinds a bind that is still pending.
	 */
	private boolean serviceBound;
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Paired with cacheBindRequested in the same way as the audio flags; onStop resets both and
	 * clears audioCacheService.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	// Track info dialog (2) and its progress dialog (3).
	int trackInfoScrollY;
	/**
	 * Texts for the sections of the info dialog, saved and restored with the instance state so the
	 * dialog shows the same text after rotation. A null or empty text hides its section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a value written by any thread is seen when isNewHtml reads it on the main
	 * thread. It is saved across rotation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * The layout inflated for dialog 2. It stays null until onCreateDialog(2) runs, which is why
	 * onSaveInstanceState and refreshTrackInfoUi check it first.
	 */
	private View trackInfoView;

	// Ringtone request waiting for the write settings grant or the storage permission.
	private int pendingGroup = -1;
	private int pendingItem = -1;

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// audioService may come back null here, and the block below checks for that before it
			// touches the playlist.
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			serviceBound = true;
			// An empty service takes over this playlist. A service that already plays this
			// playlist keeps its copy, which holds the live current index and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					// The adapter is pointed at the service's object so that its rows follow the
					// live current index.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The sync runs after the hand-over so that each row's cache state reflects what
				// the service now plays.
				startCacheSync();
			}
			// The go-to-current item depends on audioService, so the menu is rebuilt through
			// onPrepareOptionsMenu.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheBound = true;
			// The shared cache file is made current first, then this screen's file is preloaded.
			// The LOADED broadcast for either name starts a new cache sync.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20742_cache.dat");
			// Only a service that plays this same playlist is made active again; a player holding
			// another screen's list is left alone.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// The rows read their download state from this service, so the adapter gets it as
				// soon as it is bound.
				adapter.setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// The cast to LoadTask picks one setCacheService overload for the null argument.
				// Afterwards the rows no longer read a service that is gone.
				adapter.setCacheService((LoadTask) null);
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained here because onStart registers all three receivers with it, and onStart runs
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20742_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		activityIndex = ActivityHelper.getActivityIndex(this);
		boolean needTrackInfo = false;
		// Each key read here must match the key written in onSaveInstanceState. A missing key
		// yields null, false or 0, depending on the getter.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pendingTrack means a lookup was running when the screen went away, so its
			// dialog has to come back.
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// This restores the now-playing line before the service reconnects and sends its
				// own text.
				showStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// While the manager is loading or expanding, its result arrives through the receivers.
		// Otherwise an expandable playlist is loaded from its file (or expanded when there is
		// none), and a fixed one is built straight from the track resources.
		if (Podcast20742_PlaylistManager.isLoadingOrExpanding(this)) {
			// After rotation these flags come from the bundle; on a fresh start they are computed
			// here, and the list itself arrives later by broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20742_track_types, R.array.Podcast20742_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expand shows the spinner; a plain load runs without it.
			if (Podcast20742_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20742_track_types, R.array.Podcast20742_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored track info dialog asks for the saved file whatever its age.
				requestPlaylistLoad(!showingTrackInfo && !needTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				// On a fresh start audioCacheService is still null here, so the rows receive the
				// cache service later, from the cache connection.
				playlist = newPlaylistBuilder().addTracks(this, R.array.Podcast20742_track_files, R.array.Podcast20742_track_titles,
						R.array.Podcast20742_track_descriptions, R.array.Podcast20742_track_types).build();
				setupAdapter();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!serviceBound && !audioBindRequested) {
			audioBindRequested = true;
			// The START action and player type 2 are sent only through the bind intent;
			// bindService does not deliver them to onStartCommand.
			Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The service is started before it is bound, so it keeps running after onStop unbinds
			// it, until it is stopped. BIND_IMPORTANT raises its priority while this screen is
			// bound.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so a start-stop cycle never registers a receiver twice.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(Podcast20742_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Podcast20742_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Podcast20742_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(Podcast20742_PlaylistManager.ACTION_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on the screen, an expanded list is expanded again and a saved one is reloaded
		// when it is more than a day old.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			// Only an EXPANDED or SAVED status leads to a request; any other status leaves the
			// list as it is.
			PlaylistStatus status = Podcast20742_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is kept for the next time the list is shown.
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list or a row taller than the screen. The max turns that into
			// 0, so setupAdapter later scrolls to the top.
			getPreferences(MODE_PRIVATE).edit().putInt("listIndex", Math.max(0, layoutManager.findFirstCompletelyVisibleItemPosition())).commit();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is not saved while the manager is saving or expanding it.
		if (playlistExpandable && !Podcast20742_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The task reads audioCacheService and audioService, which are released just below, so it
		// is stopped first.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Either flag means a bind was made. Both are reset afterwards so the next onStart binds
		// again.
		if (serviceBound || audioBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
		}
		audioBindRequested = false;
		// The adapter lets go of the cache service before the service itself is unbound and the
		// field is cleared.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((LoadTask) null);
		}
		// The cache is asked to persist while audioCacheService is still set.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The views are looked up again the next time they are needed; showStatusText and
		// AudioServiceReceiver both call findViewById when their field is null.
		trackTitleView = null;
		currentTimeView = null;
		// This also clears refreshInProgress, so a restarted screen shows no spinner until a new
		// expand begins.
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// The lookup is cancelled and pendingTrack dropped as the activity goes away. When
		// onSaveInstanceState ran earlier, the bundle already holds pendingTrack, and the
		// recreated screen restarts the lookup.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// pendingTrack is kept so that a progress dialog open during rotation restarts its
		// lookup.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view, because trackInfoScrollY only changes
		// when the dialog is filled.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
			}
		}
		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The screen's playlist builder: the asset folder and the episode screen, which matches its
	 * class name against the playlist it is handed.
	 */
	private Playlist.PlaylistBuilder newPlaylistBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast20742/podcast_playlist_33";
		// MANUAL expand, SEQUENTIAL shuffle and repeat OFF are only starting values. A list that
		// arrives from the manager gets this screen's repeat and shuffle copied onto it in
		// PlaylistManagerReceiver.
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20742_Episode";
		return builder;
	}

	private void requestPlaylistLoad(long maxAge) {
		// The answer arrives as a LOADED or NOT_LOADED broadcast in PlaylistManagerReceiver, which
		// falls back to expandPlaylist when nothing could be loaded.
		Intent intent = new Intent(Podcast20742_PlaylistManager.ACTION_LOAD_PLAYLIST, null, this, Podcast20742_PlaylistManager.class);
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to expand the feed from the track resource arrays and save the
	 * result. The manager reads the playlist from its static slot, so the slot is set first.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(Podcast20742_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Podcast20742_PlaylistManager.class);
		Podcast20742_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast20742_track_files);
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast20742_track_titles);
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast20742_track_descriptions);
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast20742_track_types);
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// The spinner stops when the EXPANDED or ERROR broadcast arrives, or in onStop.
		startRefreshSpinner();
	}

	private void savePlaylist() {
		Intent intent = new Intent(Podcast20742_PlaylistManager.ACTION_SAVE_PLAYLIST, null, this, Podcast20742_PlaylistManager.class);
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// As in expandPlaylist, the static slot is filled before the request is started.
		Podcast20742_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once; later calls only swap in the playlist and the cache service, so
	 * the list keeps its scroll state.
	 */
	private void setupAdapter() {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast20742));
			// listIndex is the row that onPause stored, so a new adapter opens at the place where
			// the user left the list.
			layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
		} else {
			adapter.setPlaylist(playlist);
			if (audioCacheService != null) {
				adapter.setCacheService(audioCacheService);
			}
		}
	}

	/**
	 * Hands a loaded or expanded playlist to the service when it plays this podcast. The service's
	 * current episode is looked up in the new list, by item and then by uri, so a refreshed feed
	 * keeps the same episode current.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		// For example, the service is playing item 5 of the old list, and the refreshed list holds
		// that episode at 7. indexOf finds it there, or indexOfUri does by its uri, and 7 becomes
		// the current index. When neither finds it, the new list keeps its own current index.
		if (audioService == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		// A service that holds no playlist takes the new one without any index or state carried
		// over.
		if (servicePlaylist != null) {
			if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
				return;
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				int index = newPlaylist.indexOf(currentItem);
				if (index == -1) {
					index = newPlaylist.indexOfUri(currentItem.uri);
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The playback state moves across with the index, so the list does not show a playing
			// episode as stopped.
			newPlaylist.state = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
		audioService.setActive(true);
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Plays the row, resuming from the position the cache kept for it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist == null || audioService == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The index is set before the list is handed over, so the service and the rows agree on
		// the current episode.
		playlist.setCurrentIndex(trackIndex);
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (audioCacheService != null) {
			int startPos = audioCacheService.getProgress(playlist.getUri(trackIndex));
			// A negative progress means the cache kept no position. Zero is still sent, which
			// seeks to the start.
			if (startPos >= 0) {
				intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", startPos);
			}
		}
		startService(intent);
		Analytics.trackEvent("Podcast", "Play", "Podcast20742");
	}

	private void sendToService(String action) {
		if (audioService != null) {
			// The action strings come from the service's own getters, so they match its class.
			// Nothing is sent while the service is unbound.
			startService(new Intent(action, null, this, audioService.getClass()));
		}
	}

	private void startCacheSync() {
		if (cacheTask != null) {
			// cancel(true) interrupts the old task. Its loop stops at the next isCancelled check,
			// and AsyncTask skips onPostExecute for a cancelled task, so only the newest result
			// refreshes the list.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.execute();
	}

	private void refreshList() {
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private void showStatusText(String text) {
		// The text is stored even when no view is found yet, so onSaveInstanceState still saves it
		// and onCreate shows it again.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showMessage(String message) {
		if (toast == null) {
			// One toast is reused, so quick repeated taps replace its text instead of queueing one
			// toast after another.
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(message);
		toast.show();
	}

	/**
	 * Applies the repeat mode to the playlist and the service and keeps it in the shared
	 * preferences; a message, when given, is shown in the one reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// The mode goes into a named preference file rather than this screen's own preferences, so
		// any screen that reads that file sees the same repeat mode.
		getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE).edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		if (message != null) {
			showMessage(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
		// Only the playlist's field changes here, and nothing happens without a playlist.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			showMessage(getString(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
		}
	}

	/**
	 * The refresh item may not exist yet; then onCreateOptionsMenu starts the spinner once it is
	 * created.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * The share text "title (artist, album, date) uri", leaving out the empty parts, inside the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// For example, title "Ep 1", artist "Host", album "Show", no date and uri "u" give "Ep 1
		// (Host, Show) u", which is then placed inside listening_to. An empty title with only a
		// uri gives just "u".
		String text = audioItem.title != null ? audioItem.title : "";
		String details = "";
		if (audioItem.artist != null && audioItem.artist.length() > 0) {
			details = audioItem.artist;
		}
		if (audioItem.album != null && audioItem.album.length() > 0) {
			details += (details.length() > 0 ? ", " : "") + audioItem.album;
		}
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date date = DateParser.parse(audioItem.date);
			// FORMAT_ABBREV_ALL shortens the month and weekday names in the date.
			details += (details.length() > 0 ? ", " : "") + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		}
		if (details.length() > 0) {
			text += " (" + details + ")";
		}
		if (audioItem.uri != null && audioItem.uri.length() > 0) {
			text += (text.length() > 0 ? " " : "") + audioItem.uri;
		}
		return getString(R.string.listening_to, text);
	}

	private void share(String message) {
		// The plain text goes straight to ACTION_SEND, without a chooser of its own.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null && playlist != null) {
				// A current index of -1 becomes 0, so play with no selection starts the first row.
				playTrack(Math.max(0, playlist.getCurrentIndex()));
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				sendToService(audioService.getPauseAction());
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				sendToService(audioService.getStopAction());
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// The service moves its own playlist; a playlist it does not play only moves its
			// selection.
			if (isPlayingCurrentPlaylist()) {
				sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				refreshList();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (playlist != null) {
				setShuffleMode(playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
			}
		} else if (id == R.id.indicator_repeat) {
			if (playlist != null) {
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast for the new mode.
				switch (playlist.repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public final void onEpisodeClick(int position) {
		// A negative position, such as the -1 RecyclerView gives for a row without a position,
		// opens nothing.
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast20742_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen gets the playlist through the manager's static slot, and only the
		// index travels in the intent. The launch goes through the interstitial helper.
		Podcast20742_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Remote episodes not yet cached get download and stream; the others play, pause, stop, rewind
	 * and delete, by the player state. The adapter adds track info and the sound items after these.
	 */
	@Override
	public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		// Each group id stands for an action that onContextItemSelected decodes, and the item id
		// is the row position. Without a cache service the menu offers only share here.
		AudioItem audioItem = playlist.getItem(position);
		menu.setHeaderTitle(audioItem.title);
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
			boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrent(position);
			if (audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri)) {
				// While one of these states holds, download and stream are withheld because the
				// episode is already on its way or in use.
				boolean busy = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
						|| state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING;
				// A live stream has no file to download, so it can only be streamed.
				if (!busy && !audioItem.type.isLiveStream()) {
					if (state != CacheItem.CacheState.STREAMING) {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					}
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (!busy && state != CacheItem.CacheState.STREAMING) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
			} else if (!isCurrent || !audioService.isPlaying()) {
				menu.add(15, position, 0, R.string.audio_context_menu_play);
			}
			if (isCurrent && audioService.isPlaying()) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Rewind appears when the player is past the start of the current episode, or when the
			// cache kept a position for this one.
			if ((isCurrent && audioService.getPosition() > 0) || audioCacheService.getProgress(audioItem.uri) > 0) {
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(audioItem.uri)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// The item id is the row index from menu.add, so -1 or an index that no longer fits the
		// list goes to the base class.
		if (itemId == -1 || playlist == null || !playlist.isValidIndex(itemId)) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem audioItem = playlist.getItem(itemId);
		switch (menuItem.getGroupId()) {
		case 1:
		case 2:
		case 3:
			// Groups 1 to 3 are the sound items; without the write settings grant, the request
			// waits until the user allows it.
			if (canWriteSettings()) {
				startRingtoneAction(menuItem.getGroupId(), itemId);
			} else {
				requestWriteSettingsPermission(menuItem.getGroupId(), itemId);
			}
			break;
		case 4:
			share(buildNowPlayingText(audioItem));
			break;
		case 6:
			// pendingTrack is set before showDialog(3), because onPrepareDialog reads it to choose
			// the lookup.
			pendingTrack = audioItem;
			showDialog(3);
			break;
		case 11:
		case 12:
			if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
				// Group 11 downloads and then plays; group 12 only downloads.
				boolean autoplay = menuItem.getGroupId() == 11;
				// Each download with autoplay gets its own request code, so the play request for
				// one episode does not replace another's.
				PendingIntent playIntent = autoplay ? buildPlayPendingIntent(this, playlist, itemId, audioItem.title, RequestCodes.next()) : null;
				// Without a bound cache service the same request is sent as a start intent.
				if (audioCacheService != null) {
					if (autoplay) {
						audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
					} else {
						audioCacheService.download(audioItem.uri, false);
					}
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", autoplay);
					if (autoplay) {
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
					}
					startService(intent);
				}
			}
			break;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			break;
		case 16:
			if (isPlayingCurrentPlaylist() && playlist.isCurrent(itemId)) {
				sendToService(audioService.getPauseAction());
			}
			break;
		case 17:
			if (isPlayingCurrentPlaylist() && playlist.isCurrent(itemId)) {
				sendToService(audioService.getStopAction());
			}
			break;
		case 18:
			// Rewinding the current episode seeks the player to 0; the kept position is reset
			// either way.
			if (isPlayingCurrentPlaylist() && playlist.isCurrent(itemId)) {
				// Only the episode that is currently playing is seeked; the service does not touch
				// other rows.
				audioService.seekTo(0);
			}
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, 0);
			}
			// The list is redrawn so that the row shows its reset position.
			refreshList();
			break;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(audioItem.uri);
			} else {
				Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
				startService(intent);
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The refresh item exists only for expandable lists; for a fixed list it is removed and
		// refreshItem stays null.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			// The item shows only while the service plays this list and a current row exists.
			gotoCurrent.setVisible(isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.refresh:
			expandPlaylist();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast20742");
			return true;
		case R.id.share: {
			// The service's now-playing text and uri come first, then the playlist's current
			// episode, then the podcast's title.
			String message = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				// The service's placeholder no_track text is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					message += (message.length() > 0 ? " " : "") + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentItem() != null) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				// With nothing else to share, the message names this screen by its title.
				message = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
			}
			share(message);
			return true;
		}
		case R.id.goto_current_track:
			if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1) {
				Intent intent = new Intent(this, Podcast20742_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
				Podcast20742_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.stop:
			if (audioService != null) {
				sendToService(audioService.getStopAction());
			}
			return true;
		case R.id.repeat_mode_off:
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			return true;
		case R.id.repeat_mode_all:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			return true;
		case R.id.repeat_mode_single:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			return true;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
			return true;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Called when the track info lookup ends, from $15 or after the progress dialog (3) closes.
	 * The work is posted to the main thread, where dialog 3 is replaced by the info dialog (2).
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		// Clearing happens at once, not in the posted runnable, so a rotation before that runnable
		// runs does not save pendingTrack again.
		dismissTrackInfoLoading();
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				// Only a real status page fills the stream section; the shared empty value leaves
				// it blank, and onPrepareDialog hides it.
				if (streamInfo == null || streamInfo == StreamInfo.empty()) {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				} else {
					String newline = System.getProperty("line.separator");
					// For example, episode "News" with song title "Song A" gives "News", a blank
					// line and "Song A". With an empty song title, only "News" is shown.
					trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline + streamInfo.getSongTitle() : audioItem.title;
					// A non-zero status reads as online. The five lines are status, current and
					// unique listeners, peak, maximum and bitrate.
					trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
							+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				// The scroll is reset and showingTrackInfo set before showDialog, so
				// onPrepareDialog fills the new text from the top.
				updateTrackInfoUi();
				showingTrackInfo = true;
				refreshTrackInfoUi();
				showDialog(2);
			}
		});
	}

	/**
	 * Ends the lookup: the task and the pending episode are cleared, so neither is saved or
	 * cancelled again.
	 */
	void dismissTrackInfoLoading() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/**
	 * The fields are set: the info dialog starts again at the top of its text.
	 */
	void updateTrackInfoUi() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the views of an info dialog already created; showDialog(2) fills them again through
	 * onPrepareDialog.
	 */
	void refreshTrackInfoUi() {
		if (trackInfoView != null) {
			fillTrackInfoView();
		}
	}

	/**
	 * A uri is looked up unless it is the one whose status page last failed.
	 */
	private boolean isNewHtml(String uri) {
		// A null uri also returns false, so onPrepareDialog shows the info without a lookup.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Managed dialogs are created once and kept until removeDialog, so trackInfoView stays
			// the same view for every showing of dialog 2.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// OK and back both clear the flag, so a rotation after closing does
							// not bring the dialog back.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			// Cancelling the progress dialog cancels the lookup, so no late result opens dialog 2.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Without a task, the dialog is closed by one of the runnables that
					// onPrepareDialog posts.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						dismissTrackInfoLoading();
						removeDialog(3);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 shows the fields; dialog 3 starts the lookup for pendingTrack: a live stream's
	 * status page (unless it failed last time), a bundled file's tags or a remote file's tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs on every showDialog call, so each showing of dialog 3 starts a new lookup.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				fillTrackInfoView();
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingTrack;
			if (audioItem == null) {
				handler.post(new Podcast20742$18(this));
			} else if (audioItem.type.isLiveStream()) {
				if (isNewHtml(audioItem.uri)) {
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Podcast20742$15(this, audioItem));
					trackInfoTask = remoteTask;
					remoteTask.execute(audioItem.uri);
				} else {
					// A status page that failed before is not fetched again: the dialog shows the
					// title with an empty stream section at once.
					showTrackInfo(audioItem, StreamInfo.empty());
				}
			} else if (audioItem.isAsset()) {
				AssetMetadataTask assetTask = new AssetMetadataTask(new Podcast20742$16(this, audioItem));
				trackInfoTask = assetTask;
				try {
					String folder = playlist != null ? playlist.folder : null;
					// For example, folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
					// folder opens "a.mp3".
					assetTask.execute(getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + audioItem.uri : audioItem.uri));
				} catch (IOException e) {
					// A missing or compressed asset cannot be opened: the dialog shows the title.
					e.printStackTrace();
					handler.post(new Podcast20742$17(this, audioItem));
				}
			} else {
				// Episodes that are neither live streams nor bundled files have their tags read
				// from the uri.
				StreamMetadataTask streamTask = new StreamMetadataTask(new Podcast20742$16(this, audioItem));
				trackInfoTask = streamTask;
				streamTask.execute(audioItem.uri);
			}
		}
	}

	private void fillTrackInfoView() {
		TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		// An empty title falls back to the track_has_no_title text.
		titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		// The scroll is posted so that it runs after the new text is laid out; scrolling before
		// layout would be limited to the old height.
		scrollView.post(new Runnable() {
			@Override
			public final void run() {
				scrollView.scrollTo(0, trackInfoScrollY);
			}
		});
	}

	/**
	 * A section of the info dialog shows only with a non-empty text.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		// The heading, the divider line and the text are shown or hidden together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * On API 23 and later, changing system sounds needs the write settings screen. Its result
	 * returns as request code 50 in onActivityResult, which runs the stored request again.
	 */
	private void requestWriteSettingsPermission(int group, int item) {
		// The request is stored before the dialog opens, so onActivityResult can resume it with
		// the same sound and row.
		pendingGroup = group;
		pendingItem = item;
		new AlertDialog.Builder(this).setMessage(R.string.write_settings_permission_request)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write settings page for this app in
						// particular.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
					}
				}).setNegativeButton(android.R.string.cancel, null)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling with back forgets the waiting request.
						pendingGroup = -1;
						pendingItem = -1;
					}
				}).create().show();
	}

	/**
	 * The group (1 ringtone, 2 notification, 3 alarm) is also the storage permission's request
	 * code, so onRequestPermissionsResult carries on with the same sound.
	 */
	private void startRingtoneAction(int group, int item) {
		// The group doubles as the permission request code; for example, group 2 comes back as
		// request code 2 and means a notification sound.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			pendingGroup = group;
			pendingItem = item;
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
		} else {
			// Once the sound is set, the waiting request is cleared.
			setAsRingtone(item, ringtoneType(group));
			pendingGroup = -1;
			pendingItem = -1;
		}
	}

	private static int ringtoneType(int group) {
		// Group 1 gives TYPE_RINGTONE and 2 gives TYPE_NOTIFICATION; any other value, 3 included,
		// gives TYPE_ALARM.
		return group == 1 ? RingtoneManager.TYPE_RINGTONE : group == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
	}

	/**
	 * Storage must be mounted, the episode must not be a live stream, and a ringtone needs a
	 * phone; then SetRingtoneService copies the file and sets it.
	 */
	private void setAsRingtone(int itemIndex, int type) {
		// typeName names the sound kind in the refusal messages below.
		String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		} else if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (playlist.getItem(itemIndex).type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
		} else if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			// The service receives the episode item and the playlist folder, which locates bundled
			// files.
			intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", playlist.getItem(itemIndex));
			intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 the write settings grant does not exist, so it counts as given.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE
		// refuses.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The settings screen returns no useful result code, so the grant is checked again
			// directly; when it is still missing, or nothing was waiting, the request is dropped.
			if (canWriteSettings() && pendingGroup != -1) {
				startRingtoneAction(pendingGroup, pendingItem);
			} else {
				pendingGroup = -1;
				pendingItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 belong to the ringtone flow, and any other code goes to the base
		// class.
		if (requestCode >= 1 && requestCode <= 3) {
			// An interrupted request returns an empty grantResults array, which is treated as a
			// refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The request code gives the sound type, so only pendingItem is needed here.
				setAsRingtone(pendingItem, ringtoneType(requestCode));
			}
			pendingGroup = -1;
			pendingItem = -1;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20742_activity_title);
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
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again when the base class reports its delayed ad load.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Brings the cache's record of each row in line with the files and the player: a kept file
	 * that is gone is no longer kept, a downloaded one is kept, queued downloads start, and the
	 * current episode shows playing, streaming or paused while other rows lose that mark.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void... v) {
			boolean changed = false;
			// The shared fields are copied once, so the loop works on one consistent set even if
			// the main thread changes or clears them while it runs.
			AudioCacheService cache = audioCacheService;
			Playlist list = playlist;
			AudioService service = audioService;
			if (list == null || cache == null) {
				return changed;
			}
			boolean activePlaylist = service != null && list.isSamePlaylist(service.getPlaylist());
			// When this list is not the one playing, an empty item stands in, and isCurrent stays
			// false for every row.
			AudioItem playing = activePlaylist ? service.getCurrentItem() : AudioItem.empty();
			for (int index = 0; index < list.size() && !isCancelled(); index++) {
				AudioItem item = list.getItem(index);
				String uri = item.uri;
				boolean isCurrent = activePlaylist && item.isSameAs(playing);
				if (cache.contains(uri)) {
					CacheItem cacheItem = cache.getItem(uri);
					// A file counts as present only when the cache is available and its file name
					// resolves to an existing file.
					boolean fileExists = NetworkPolicy.isCacheAvailable() && cacheItem.fileName != null
							&& new File(cache.getFilePath(cacheItem.fileName)).exists();
					// For example, a pinned entry whose file was removed is unpinned, while a
					// DOWNLOADED entry is pinned when its file exists and reset to NONE when it
					// does not.
					if (cacheItem.pinned && !fileExists) {
						cache.setPinned(uri, false);
						changed = true;
					} else if (!cacheItem.pinned && cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						if (fileExists) {
							cache.setPinned(uri, true);
						} else {
							cache.setStatus(uri, CacheItem.CacheState.NONE);
						}
						changed = true;
					}
					// Queued downloads start only when the network policy allows it, and live
					// streams are never downloaded.
					if (cacheItem.state == CacheItem.CacheState.QUEUED && NetworkPolicy.isDownloadAllowed()) {
						if (item.isRemote() && !item.type.isLiveStream()) {
							cache.download(uri, false);
						}
					} else if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) && !isCurrent) {
						cache.setStatus(uri, CacheItem.CacheState.STOPPED);
						changed = true;
					}
				}
				// The current row is written on every run while it plays or is paused, so such a
				// run always reports a change.
				if (isCurrent && service.isPlaying()) {
					cache.setStatus(uri, service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					changed = true;
				} else if (isCurrent && service.isPaused()) {
					cache.setStatus(uri, CacheItem.CacheState.PAUSED);
					changed = true;
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only when some row changed.
			if (changed) {
				refreshList();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files opened by this screen start a new sync.
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if ("audio_cache.dat".equals(filename) || "Podcast20742_cache.dat".equals(filename)) {
					startCacheSync();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				// Only deletions of this list's episodes are announced here.
				if (playlist != null && uri != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast20742.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast20742.this, message, Toast.LENGTH_LONG).show();
				}
			}
			// Every cache broadcast redraws the rows, whatever its action.
			refreshList();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for another screen's playlist are ignored.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				// The position is in milliseconds and defaults to 0 when the extra is missing.
				currentTimeView.setText(FormatUtils.formatDurationMillis(intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0)));
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatusText(message);
				}
			} else {
				// State, track and now-playing changes redraw the rows and the now-playing line.
				showStatusText(audioService.getNowPlayingText());
				startCacheSync();
				// The menu is rebuilt so that the go-to-current item follows the new state.
				supportInvalidateOptionsMenu();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Podcast20742_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED.equals(action)
					|| Podcast20742_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Repeat and shuffle stay as this screen has them; the service takes the new list
				// when it plays this podcast.
				Playlist newPlaylist = Podcast20742_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					if (playlist != null) {
						// The screen's repeat and shuffle choices replace whatever the loaded or
						// expanded list carried.
						newPlaylist.repeatMode = playlist.repeatMode;
						newPlaylist.shuffleMode = playlist.shuffleMode;
					}
					// The service gets the list before the adapter, so the current index copied
					// from the player is already set when the rows are drawn.
					attachPlaylistToService(newPlaylist);
					playlist = newPlaylist;
					setupAdapter();
					startCacheSync();
					supportInvalidateOptionsMenu();
				}
				// A LOADED broadcast leaves the spinner alone, because only an expand starts it.
				if (Podcast20742_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
					stopRefreshSpinner();
				}
			} else if (Podcast20742_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist could be loaded: the feed is expanded from the resources.
				expandPlaylist();
			} else if (Podcast20742_PlaylistManager.ACTION_BROADCAST_ERROR.equals(action)) {
				// On an error the spinner stops, and the list on screen stays as it was.
				stopRefreshSpinner();
			}
		}
	}
}
