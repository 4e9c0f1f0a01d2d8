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
 * Implements the adapter's row click and row context-menu callbacks as well as plain View clicks,
 * so both the list rows and the transport buttons route into this activity.
 */
public class Podcast19740 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {

	protected RecyclerView recyclerView;
	/**
	 * Also used by saveListState and restoreListPosition to save and restore the first fully
	 * visible row across pauses and list replacements.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The list being shown; null until onCreate builds it or a load or expand broadcast delivers
	 * it. It can be replaced by the audio service's own instance when both describe the same
	 * playlist, so this screen and the service then share one object and one current index.
	 */
	private Playlist playlist;
	
	/**
	 * Group ids for the per-row context menu: onCreateEpisodeMenu adds each item with one of these
	 * as group and the row position as item id, and onContextItemSelected switches on the group.
	 * Their values (11 to 19) must stay clear of RINGTONE_GROUP through SHARE (1 to 4) and of
	 * group 6, which opens track info.
	 */
	private static final int OPTION_DOWNLOAD_THEN_PLAY = 0x0B;
	private static final int OPTION_DOWNLOAD = 0x0C;
	private static final int OPTION_CANCEL_DOWNLOAD = 0x0D;
	private static final int OPTION_STREAM = 0x0E;
	private static final int OPTION_PLAY = 0x0F;
	private static final int OPTION_PAUSE = 0x10;
	private static final int OPTION_STOP = 0x11;
	private static final int OPTION_REPLAY = 0x12;
	private static final int OPTION_REMOVE = 0x13;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; preparing
	 * DLG_GETTING_TRACK_INFO starts a metadata fetch, and DLG_TRACK_INFO shows what that fetch
	 * found.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;

	/**
	 * Gates the download options in the row menu; being static, it is shared by every instance of
	 * this activity.
	 */
	private static boolean downloadEnabled = false;
	private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

	
	/**
	 * -1 marks it as not yet set; onCreate fills it from ActivityHelper.getActivityIndex, and it
	 * is later passed to ActivityHelper.getActivityTitle to build the share fallback text.
	 */
	int accentColor = -1;

	/**
	 * Remember which sound type (RINGTONE_GROUP, NOTIFICATION_GROUP or ALARM_SOUND_GROUP) and
	 * which row wait on a permission grant, so the work can resume in onActivityResult or
	 * onRequestPermissionsResult; -1 in either means nothing is pending, and each refusal or
	 * cancel path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast = null;
	private int unsetTrackIndex = 0xDFFFFFFF;
	private int unsetSeekPosition = 0xDFFFFFFF;
	/**
	 * audioBound turns true only when the connection callback runs, while audioBindRequested is
	 * set as soon as bindService is called. onStart checks both so a bind still in flight is not
	 * requested twice, and onStop unbinds when either is set.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Feature switches for the ringtone, notification, alarm and share actions;
	 * onContextItemSelected checks each again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is kept as an always-shown
	 * action or removed.
	 */
	private boolean shareActionVisible = false;

	/**
	 * Null until the audio connection reports in and set back to null in onDestroy; callers test
	 * it before use.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a weak reference, so get() may return null; audioBound is set
			// regardless, and the playlist work below is skipped when the service or the playlist
			// is missing.
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this screen's list. Otherwise the
				// service keeps its own list, and only when both describe the same playlist is the
				// service's instance adopted here and pushed into the adapter, so rows and player
				// share one current index.
				if (playlist2 == null || playlist2.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if(playlist.isSamePlaylist(playlist2)) {
						playlist = playlist2;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}
				}
				// Cache states depend on what the service is playing, so a fresh sync runs each
				// time the audio service connects.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
				// A row requested by the launching intent takes priority over autoPlayFirst; both
				// flags are cleared once used so a later reconnect does not start playback again.
				// For example an AutoPlayTrack extra of 3 plays row 3 here and leaves
				// autoPlayTrack at -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// The goto_current_track item depends on audioService, so the options menu is rebuilt
			// once it is connected.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy, which is
			// why playTrackAt can still find it and rebind.
			audioBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheStarted;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// As with the audio binder, the service arrives through a weak reference held by the
			// binder.
			cacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheBound = true;
			// Makes the shared cache file current and preloads this list's own cache file; a
			// LOADED broadcast naming either file later starts another sync in
			// AudioCacheServiceReceiver.
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile(Podcast19740_CACHE_FILENAME);
			// The audio service is reactivated only when it is already holding this same playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// Rows read their download and progress state from the cache service, so the adapter
			// gets the new reference.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheService(cacheService);
			}
			// Pinned flags and file checks need the cache service, so a sync also runs whenever it
			// connects.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter loses its reference so rows stop querying a service that is gone; the
			// cacheService field itself is left as it was.
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};
	private LoadTask cacheSource;

	/**
	 * "Podcast".toLowerCase() gives "podcast", so the result is "podcast_event".
	 */
	private static final String getEventName() {
		StringBuilder name = new StringBuilder();
		name.append("Podcast".toLowerCase());
		name.append("_event");
		return name.toString();
	}

	@Override
	public final void onEpisodeClick(final int position) {
		if(position < 0) { return; }
		final Intent intent = new Intent(this, Podcast19740_Episode.class);
		// CLEAR_TOP brings back an episode screen already on the back stack and clears the screens
		// above it, rather than stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TRACK_INDEX, position);
		Podcast19740_PlaylistManager.setCurrentPlaylist(playlist);
		final IntentLauncher launcher = new IntentLauncher(Podcast19740.this, intent);
		AdHelper.showInterstitial(Podcast19740.this, launcher);
	}

	@Override
	public final void onCreateEpisodeMenu(ContextMenu menu, int position) {

		if(playlist == null || !playlist.isValidIndex(position)) { return; }

		AudioItem item = playlist.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (cacheService != null) {
			// Remote items that are neither local files nor cached take the download and stream
			// branch; cached or local items take the play branch further down.
			if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
				if (downloadEnabled) {
					CacheItem.CacheState status = cacheService.getStatus(item.uri);
					// Download is offered only while the uri is not queued, downloading,
					// downloaded or playing. Download-and-play is additionally hidden while the
					// uri is streaming.
					boolean canDownload = status != CacheItem.CacheState.QUEUED
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						if(cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(OPTION_DOWNLOAD_THEN_PLAY, position, Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(OPTION_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				// Cancel appears only during an active download.
				boolean downloading = cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
				if (downloading) {
					menu.add(OPTION_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamStatus = cacheService.getStatus(item.uri);
				// Stream is offered in the remaining states, e.g. NONE, QUEUED, PAUSED or STOPPED,
				// but not while streaming, downloading, downloaded or playing.
				boolean canStream = streamStatus != CacheItem.CacheState.STREAMING
						&& streamStatus != CacheItem.CacheState.DOWNLOADING
						&& streamStatus != CacheItem.CacheState.DOWNLOADED
						&& streamStatus != CacheItem.CacheState.PLAYING;
				if (canStream) {
					menu.add(OPTION_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
				}
				// A row is the current track only when the service holds the same playlist and
				// this row is the playlist's current index; live service queries then decide
				// pause, stop and rewind.
				boolean currentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
				if (currentTrack && audioService.isPlaying()) {
					menu.add(OPTION_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				// Stop needs the current track to be playing or paused, and rewind also needs a
				// position above 0. For any other row, rewind appears when the cache service
				// remembers progress above 0 for its uri.
				if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(OPTION_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(OPTION_REPLAY, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					int progress = cacheService.getProgress(item.uri);
					if (progress > 0) {
						menu.add(OPTION_REPLAY, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				boolean currentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
				AudioService.PlaybackState state = playlist.state;
				// Here the decision uses the playlist's stored state, not a live query of
				// the service.
				if (!currentTrack || state != AudioService.PlaybackState.Playing) {
					// Play is hidden only when this row is current and its stored state is
					// Playing, so a paused or stopped current row can be started again.
					menu.add(OPTION_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (currentTrack) {
					// Pause shows for Playing or Preparing, stop for any state other than Stopped,
					// rewind when the service position is past 0.
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(OPTION_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(OPTION_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(OPTION_REPLAY, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					int progress = cacheService.getProgress(item.uri);
					if (progress > 0) {
						menu.add(OPTION_REPLAY, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered only when the cache holds a copy of the uri.
				if (item != null && cacheService.isCached(item.uri)) {
					menu.add(OPTION_REMOVE, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
		// Share does not depend on the cache service, so it can be the only item when the cache
		// service is unbound.
		if (shareAllowed) {
			menu.add(SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19740_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		// Delegates to the static NavigationChecker shared by all instances, passing the key
		// "material".
		return navigationHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Taken in onCreate; registers all four receivers in onStart and unregisters them in onStop.
	 * Each receiver field is null while unregistered, which is how onStart knows to register it
	 * again.
	 */
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Holds the latest sync task; a new one replaces it on each service connect and on each
	 * matching cache LOADED broadcast, and onStop cancels the one held here.
	 */
	private CacheSyncTask cacheSyncTask;

	// View references
	private View trackInfoView;
	/**
	 * These views are looked up lazily with findViewById and cached; playTrackAt and onStop clear
	 * trackTitleView, and onStop also clears seekBar, so the next use looks them up afresh.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Last error message from the audio service; saved in onSaveInstanceState and shown again in
	 * onCreate.
	 */
	private String statusText;

	// Async dialog tasks
	TrackInfoTask trackInfoTask;
	/**
	 * pendingTrack is the row whose info is being fetched; it is saved as a parcelable so the
	 * progress dialog can restart the fetch after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Holds the uri of the last live stream whose status lookup came back empty, so
	 * onPrepareDialog skips a second lookup for it; volatile makes a write from another thread
	 * visible to the main thread.
	 */
	volatile String lastBadHtml;

	// Refreshing
	private boolean playlistExpandable;
	private boolean refreshInProgress;
	/**
	 * needRefresh decides whether the refresh menu item exists at all; refreshInProgress records a
	 * refresh that began before that item existed, and onCreateOptionsMenu replays it through
	 * startRefreshProgress.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private boolean autoPlayFirst;
	/**
	 * -1 means no row waits to play. It comes from the AutoPlayTrack extra on first creation only
	 * and is consumed by whichever of the audio connection or updateListAdapter first runs with
	 * both a service and a playlist.
	 */
	private int autoPlayTrack = -1;

	// Track Info
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Set true by onRetainCustomNonConfigurationInstance and reset in each onPause.
	 */
	private boolean retainingInstance;

	// Constants for Bundle keys (for saving Activity state)

	private static final String KEY_REFRESHING = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_CANREFRESH = "PlaylistIsExpandable";

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Set from the toolbar palette in onToolbarSwatchReady when a colour is found.
	 */
	private int toolbarColor;

	/**
	 * Extra key for the row index sent to the episode screen.
	 */
	private static final String TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Passed to the playlist builder as the detail activity class name.
	 */
	private static final String PLAYLIST_ID = "com.mivorio.dev430593.app578365.Podcast19740_Episode";

	/**
	 * File the playlist manager loads, saves and expands into; buildPlayIntent also passes it so
	 * the audio service can reload the list.
	 */
	final static String PLAYLIST_FILENAME = "Podcast19740_playlist.json";
	/**
	 * This list's cache file, preloaded next to the shared audio_cache.dat whenever the cache
	 * service is bound or reused.
	 */
	private static final String Podcast19740_CACHE_FILENAME = "Podcast19740_cache.dat";


	/**
	 * Wraps buildPlayIntent in a service PendingIntent with flags 0. PendingIntents that differ
	 * only in extras match when their request codes are equal, so callers pass a fresh code
	 * (onContextItemSelected draws one from RequestCodes.next()) to keep one pending play from
	 * returning another's intent.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist,
											  int startIndex, String title, int requestCode) {
		PendingIntent pendingIntent;
		Intent playIntent = buildPlayIntent(context, playlist, startIndex, title);
		pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
		return pendingIntent;
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist,
										  int startIndex, String title) {
		// The PLAY intent carries the start index, player type, playlist id when a playlist is
		// given, the manager prefix and an optional title.
		Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", startIndex);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if(playlist != null) {
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast19740_PlaylistManager.getPackagePrefix());
		// A null or empty title is left out rather than sent as an empty extra.
		if(title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
		}
		// Pending intent the audio service can use to load the playlist
		Intent loadIntent = Podcast19740_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// A fresh request code keeps this load PendingIntent distinct from earlier ones built with
		// the same intent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
				loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return playIntent;
	}

	// Builds "title (artist, album, date) uri" for sharing
	private String buildTrackLabel(AudioItem item) {
		// For a titled item the label is the title, then a bracket with whichever of artist, album
		// and formatted date exist, comma separated, then a space and the uri; e.g. title "Intro",
		// artist "Band", no album and a date give "Intro (Band, <formatted date>) <uri>". Untitled
		// items use the uri alone, and a null item keeps the empty label. The label is then placed
		// into the listening_to string.
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							details = details + ", " + formatTrackDate(date);
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate) {
							details = details + ", " + formatTrackDate(date);
						}
					} else if (hasDate) {
						details = details + formatTrackDate(date);
					}
					title = details + ")";
				}
				label = (title.length() > 0 ? title + " " : title) + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				label = item.uri;
			}
		}
		return getString(R.string.listening_to, label);
	}

	private String formatTrackDate(String date) {
		// Parses the stored date text with DateParser and formats it as an abbreviated date in the
		// device's locale.
		Date parsed = DateParser.parse(date);
		return DateUtils.formatDateTime(this, parsed.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}

	/**
	 * Acts on audio service broadcasts only while the service plays this same playlist, so updates
	 * about another list leave these rows alone. STATE_CHANGED redraws all rows, POSITION_CHANGED
	 * moves the seek bar and time label, and ERROR shows its message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingPlaylist()) { return; }
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) { adapter.notifyDataSetChanged(); }
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				// The time label is updated only inside this check, so neither changes until the
				// seek bar has been found.
				if (seekBar != null) {
					// The extra is read in milliseconds, the unit formatDurationMillis takes; a
					// missing extra moves the bar to 0.
					int seek_position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek_position);
					if(currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatDurationMillis(seek_position));
					}
				}

			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if(message != null) {
					setStatusText(message);
				}
			}
		}
	}
	private void setStatusText(String text) {
		// The text is stored first so it survives recreation even when the title view is not in
		// the layout.
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}
	/**
	 * Runs off the main thread to reconcile each playlist item's cache entry with the file system
	 * and with the audio service, and returns whether anything changed so onPostExecute redraws
	 * only then. Each loop checks isCancelled, so the cancel in onStop ends a pass early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() { }
		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast19740.this.playlist;
			AudioService audioService = Podcast19740.this.audioService;
			boolean updated = false;
			// The service is read once, because onStop sets the field to null on the main thread.
			final AudioCacheService cacheService = Podcast19740.this.cacheService;
			if(playlist == null || cacheService == null) {
				return false;
			}
			// With deletionAllowed false every fileExists test below is false, so while the cache
			// is unavailable pinned entries lose their pin and downloaded entries drop back to
			// NONE.
			boolean deletionAllowed = NetworkPolicy.isCacheAvailable();
			boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
			if(audioService != null) {
				// When the service plays another list, playingThis is false, so the playing-status
				// step at the end of the loop skips every row and any PLAYING or STREAMING mark is
				// reset to STOPPED.
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
				final int count = playlist.size();
				for(int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if(item == null) { continue; }
					String uri = item.uri;
					boolean sameTrack = item.isSameAs(current);
					if(cacheService.contains(uri)) {
						CacheItem cacheItem = cacheService.getItem(uri);
						// A pinned entry whose file is gone loses its pin; an unpinned DOWNLOADED
						// entry is pinned when its file exists and reset to NONE when it does not.
						if(cacheItem.pinned) {
							boolean fileExists = deletionAllowed && fileExists(cacheItem.fileName);
							if(!fileExists) {
								cacheService.setPinned(uri, false);
								updated = true;
							}
						} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = deletionAllowed && fileExists(cacheItem.fileName);
							if(fileExists) {
								cacheService.setPinned(uri, true);
							} else {
								cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// Queued downloads start here only when the network policy allows and the
						// item is a remote track that is not a live stream; a PLAYING or STREAMING
						// mark on any row that is not the service's current track becomes STOPPED,
						// leaving only one row shown as active.
						if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
							if(item.isRemote() && !item.type.isLiveStream()) {
								cacheService.download(item.uri, false);
							}
						} else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							if(!playingThis || !sameTrack) {
								cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
					}
					// For the service's current track the live player state wins: STREAMING or
					// PLAYING while playing, PAUSED while paused. This runs even when the cache
					// does not yet contain the uri.
					if(playingThis && sameTrack) {
						if(audioService.isPlaying()) {
							if(audioService.isStreaming()) {
								cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							updated = true;
						} else if(audioService.isPaused()) {
							cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							updated = true;
						}
					}
				}
				
			} else {
				// Without an audio service only the file checks run, and play states are left
				// unchanged.
				final int count = playlist.size();
				for(int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if(item == null) { continue; }
					String uri = item.uri;
					if(cacheService.contains(uri)) {
						CacheItem cacheItem = cacheService.getItem(uri);
						if(cacheItem.pinned) {
							boolean fileExists = deletionAllowed && fileExists(cacheItem.fileName);
							if(fileExists) {
								// A pinned entry with its file present needs no change.
								continue;
							}
							cacheService.setPinned(uri, false);
							updated = true;
						} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = deletionAllowed && fileExists(cacheItem.fileName);
							if(fileExists) {
								cacheService.setPinned(uri, true);
							} else {
								cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
					}
				}
			}
			return updated;
		}
		@Override
		protected void onPostExecute(Boolean updated) {
			// Runs on the main thread; redraws only for a pass that finished without cancellation,
			// changed something and still has a list view.
			if(!isCancelled() && updated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}
		@Override
		protected void onCancelled() {
		}
	}

	private boolean fileExists(String fileName) {
		// Reads the cache service into a local once, since onStop can clear the field; a null or
		// empty name counts as missing, and the name is resolved through the service's getFilePath
		// before checking the disk.
		final AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * STATUS_CHANGE redraws the rows, DELETED toasts when the deleted uri belongs to this list,
	 * LOADED for the shared or this list's cache file starts a new sync and redraws, and ERROR
	 * toasts any non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) { adapter.notifyDataSetChanged(); }
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && 
						playlist != null && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast19740.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if(filename != null) {
					// Only the two files this screen loads trigger a sync; LOADED for other lists'
					// cache files is ignored.
					if(filename.equals("audio_cache.dat") || filename.equals(Podcast19740_CACHE_FILENAME)) {
						cacheSyncTask = new CacheSyncTask();
						if(cacheSyncTask != null) { cacheSyncTask.execute(); }
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0) {
					Toast.makeText(Podcast19740.this, message, Toast.LENGTH_LONG).show();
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
	 * Each run flips the time label between visible and invisible and toggles blinkOn; nothing
	 * happens before the label has been found.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; the track
	 * info paths use it to reach dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shows the service position on the seek bar and time label, then posts itself again one
	 * second later only while the service is playing, so the loop ends by itself once playback
	 * stops. A position of -1 resets the label to "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(null==audioService) { return; }
			if(seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					if(currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatDurationMillis(position));
					}
				} else {
					seekBar.setProgress(position);
					if(currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if(v == null) { return; }
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			startService(playIntent);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast19740");
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
			startService(pauseIntent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(stopIntent);
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
			} else {
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) { adapter.notifyDataSetChanged(); }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			} else {
				if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) { adapter.notifyDataSetChanged(); }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				getString(R.string.audio_shuffle_is_on);
			} else {
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// The mode is the playlist's, so a tap on the repeat indicator moves on to the
			// next mode.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS becomes OFF, each
			// with a toast; with no playlist the cycle starts from OFF.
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
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {  
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				// Permission was granted
				if(pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index and the group is the action; an id of -1 marks an item this
		// screen did not build, so the superclass handles it.
		final int index = item.getItemId();
		if (index == -1) {
			// Not a playlist item
			return super.onContextItemSelected(item);
		}
		final int group = item.getGroupId();
		// Group 6 stores the row in pendingTrack and shows the progress dialog, whose
		// onPrepareDialog starts the fetch.
		if(group == 6) {
			// Track info
			if (playlist != null) {
				AudioItem menuItem = playlist.getItem(index);
				if(menuItem != null) {
					pendingTrack = menuItem;
					showDialog(DLG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (group) {
			case RINGTONE_GROUP:
				// Setting a ringtone, notification or alarm sound changes system settings, so the
				// write-settings grant is checked first; without it the request is parked and the
				// settings screen is offered through a rationale dialog.
				if (ringtoneAllowed) {
					boolean canWrite = canWriteSettings();
					if(canWrite) {
						setSoundWithPermission(RINGTONE_GROUP, index);
					} else {
						requestWriteSettingsThenSet(RINGTONE_GROUP, index);
					}
				}
				break;
			case NOTIFICATION_GROUP:
				if (notificationAllowed) {
					boolean canWrite = canWriteSettings();
					if(canWrite) {
						setSoundWithPermission(NOTIFICATION_GROUP, index);
					} else {
						requestWriteSettingsThenSet(NOTIFICATION_GROUP, index);
					}
				}
				break;
			case ALARM_SOUND_GROUP:
				if (alarmAllowed) {
					boolean canWrite = canWriteSettings();
					if(canWrite) {
						setSoundWithPermission(ALARM_SOUND_GROUP, index);
					} else {
						requestWriteSettingsThenSet(ALARM_SOUND_GROUP, index);
					}
				}
				break;
			case SHARE:
				if (shareAllowed) {
					// sendIntent stays null when there is no playlist or no item at that row, so
					// only the error toast is shown.
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem menuItem = playlist.getItem(index);
						if(menuItem != null) {
							String text = buildTrackLabel(menuItem);
							// Falls back to the activity title when the label comes back empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(Podcast19740.this, accentColor));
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
			case OPTION_DOWNLOAD_THEN_PLAY:
				if (playlist != null) {
					AudioItem menuItem = playlist.getItem(index);
					// Live streams and non-remote items are skipped. A play PendingIntent with a
					// fresh request code is built first and passed to the cache service with
					// autoplay set; without a bound cache service the same request goes out as a
					// DOWNLOAD intent with AUTOPLAY true.
					if(menuItem != null && menuItem.isRemote() && !menuItem.type.isLiveStream()) {
						PendingIntent autoPlayIntent = null;
						int requestCode = RequestCodes.next();
						autoPlayIntent = getPlayPendingIntent(this, playlist, index, menuItem.title, requestCode);
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.downloadFile(menuItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", menuItem.uri);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast19740");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case OPTION_DOWNLOAD:
				if (playlist != null) {
					AudioItem menuItem = playlist.getItem(index);
					// Same checks as above, but a plain download with autoplay off; the bound
					// service is called directly, and an intent starts the service when it is
					// unbound.
					if(menuItem != null && menuItem.isRemote() && !menuItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(menuItem.uri, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", menuItem.uri);
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case OPTION_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem menuItem = playlist.getItem(index);
					if(menuItem != null) {
						cacheService.cancelDownload(menuItem.uri);
					}
				}
				break;
			case OPTION_STREAM:
			// Stream and play both go through playTrackAt; nothing here passes which of the two
			// was picked.
			case OPTION_PLAY:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast19740");
				break;
			case OPTION_PAUSE:
				// Pause and stop act only on the current track of the playlist the service holds,
				// and reactivate the service before sending the intent.
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case OPTION_STOP:
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case OPTION_REPLAY:
				// For the current track the player seeks to 0 and the saved progress is cleared;
				// for another row only the saved progress is cleared, so the next playTrackAt
				// sends SEEK_TO 0 and starts it from the top. The list is redrawn only when
				// something changed.
				if (audioService != null && playlist != null) {
					boolean updatePlaylist = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						updatePlaylist = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							updatePlaylist = true;
						}
					}
					if(updatePlaylist) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}
				break;
			case OPTION_REMOVE:
				// Deletes the cached copy through the bound service, or starts the service with a
				// DELETE intent when unbound; the resulting DELETED broadcast reports back through
				// AudioCacheServiceReceiver.
				if (playlist != null) {
					AudioItem menuItem = playlist.getItem(index);
					if (menuItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(menuItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", menuItem.uri);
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
	/**
	 * Moves the playlist's current index first, so the row shows as current even when playback
	 * cannot start. Playback then needs an adapter item at that position and a service reference.
	 * The PLAY intent carries the index and, when the cache service knows progress of 0 or more
	 * for the uri, a SEEK_TO so playback resumes there. The closing bind covers a service
	 * reference still held after a disconnect.
	 */
	private void playTrackAt(final int trackPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackPosition);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackPosition) : null;
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackPosition);
		if (cacheService != null) {
			int progress = cacheService.getProgress(item.uri);
			if (progress >= 0) {
				playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
			}
		}
		startService(playIntent);
		trackTitleView = null;
		if (!audioBound) {
			audioBindRequested = true;
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Group ids shared by the context menu and, for the three sound types, reused as storage
	 * permission request codes, so onRequestPermissionsResult can tell the sound type from the
	 * request code alone.
	 */
	static final int	RINGTONE_GROUP = 1;
	static final int	NOTIFICATION_GROUP = 2;
	static final int	ALARM_SOUND_GROUP = 3;
	static final int	SHARE = 4;

	/**
	 * Request code for the write-settings screen, kept apart from the sound groups 1 to 3 used for
	 * runtime permission requests.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST=50;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast19740_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ActivityHelper.getActivityIndex(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			gettingTrackInfo = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if(statusText != null) {
				setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(KEY_REFRESHING);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_CANREFRESH);
		}
		Intent intent = getIntent();
		// The auto-play extra is read on first creation only, so a recreated screen does not start
		// playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if(!Podcast19740_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast19740_track_types, R.array.Podcast19740_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; 0 is passed instead while a track
				// info dialog is shown or being fetched.
				int msecs = 1000 * 60 * 60 * 24;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : msecs);
			} else {
				// Fixed lists are built from the same resource arrays, with repeat off and the
				// current shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast19740/podcast_playlist_1";
				builder = builder.addTracks(this, R.array.Podcast19740_track_files, R.array.Podcast19740_track_titles, 
						R.array.Podcast19740_track_descriptions, R.array.Podcast19740_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = PLAYLIST_ID;
				playlist = builder.build();
				updateListAdapter();
			}
		} else {
			if(savedInstanceState == null) {
				// A restored bundle already holds these flags, so only a fresh start asks the
				// resources.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast19740_track_types, R.array.Podcast19740_track_files);
			}
			// With no menu yet, this only sets refreshInProgress for onCreateOptionsMenu to
			// replay.
			if(Podcast19740_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int dlgId) {
		switch (dlgId) {
			case DLG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields; OK or cancel clears showingTrackInfo so the dialog is not restored
				// after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
												final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DLG_GETTING_TRACK_INFO: {
				ProgressDialog gettingTrackInfoDlg = new ProgressDialog(this);
				gettingTrackInfoDlg.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDlg.setIndeterminate(true);
				// Cancelling cancels the running fetch and removes the dialog, so the next
				// showDialog builds and prepares it again and starts a new fetch; with no task
				// running, cancelling only closes it.
				gettingTrackInfoDlg
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrack = null;
									removeDialog(DLG_GETTING_TRACK_INFO);
								}
							}
						});
				return gettingTrackInfoDlg;
			}
			default:
				return super.onCreateDialog(dlgId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean handledOk = true;
		if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handledOk = false;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handledOk = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handledOk = false;
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			handledOk = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			handledOk = false;
		} else if (itemId == R.id.share) {
			// With an active service the text is the listening_to line for the now-playing text,
			// unless it equals the no_track string, followed by the current item's uri. Otherwise
			// the playlist's current item is labelled by buildTrackLabel, and an empty result
			// falls back to the activity title.
			String title = "";
			if(audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if(item1 != null) {
					if(title.length() > 0) { title += " "; }
					title += item1.uri;
				}
			} else if(playlist != null) {
				int index = playlist.getCurrentIndex();
				if(index != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					title = buildTrackLabel(item1);
				}
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, ActivityHelper.getActivityTitle(Podcast19740.this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(sendIntent);
		} else if (itemId == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
		} else if (itemId == R.id.goto_current_track) {
			// Opens the episode screen only when the service holds this same list and a row is
			// current, the same rule onPrepareOptionsMenu uses to show the item.
			if(playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if(isSame && trackIndex != -1) {
					final Intent intent = new Intent(this, Podcast19740_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(TRACK_INDEX, trackIndex);
					Podcast19740_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before the expand replaces the list, so
			// restoreListPosition in updateListAdapter can bring it back.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast19740");
		} else {
			handledOk = false;
		}
		return handledOk || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dlgId, final Dialog dlg) {
		super.onPrepareDialog(dlgId, dlg);
		if(dlgId == DLG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title string instead of a blank line.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; before layout there is no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dlgId == DLG_GETTING_TRACK_INFO) {
			// Live streams get a remote status lookup unless their uri equals lastBadHtml, in
			// which case the dialog opens at once with empty stream info. Asset tracks are read
			// through an AssetFileDescriptor, with the playlist folder prefixed when set, e.g.
			// folder "pod" and uri "a.mp3" open "pod/a.mp3". All other tracks are read from their
			// uri.
			AudioItem itemCopy = pendingTrack;
			if(itemCopy != null) {
				if (itemCopy.type.isLiveStream()) {
					if (isNewHtml(itemCopy.uri)) {
						pendingTrack = itemCopy;
						TrackInfoCallback callback = new TrackInfoCallback(this, itemCopy);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(itemCopy.uri);
					} else {
						showTrackInfoDialog(itemCopy, StreamInfo.empty());
						return;
					}
				} else {
					pendingTrack = itemCopy;
					TrackInfoCallback callback = new TrackInfoCallback(this, itemCopy);
					if (itemCopy.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String uri = itemCopy.uri;
							final String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(uri);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new ErrorPostRunnable(Podcast19740.this, itemCopy));
							}
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(itemCopy.uri);
					}
				}
			} else {
				// With no pending row the progress dialog is removed on a later handler pass and a
				// toast reports that no info could be fetched.
				if (handler != null) {
					handler.post(new NoTrackRunnable(Podcast19740.this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// goto_current_track is shown only when the service holds this same playlist and a row is
		// current.
		final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean canGotoCurrentTrack = false;
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				canGotoCurrentTrack = isSame && (trackIndex != -1);
			}
			gotoItem.setVisible(canGotoCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status =  Podcast19740_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				int msecs = 1000 * 60 * 60 * 24; // 24 hours 
				loadPlaylist(msecs);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_REFRESHING, refreshInProgress);
		outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
		outState.putBoolean(KEY_CANREFRESH, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		if(!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent startCacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			startService(startCacheIntent);
			bindService(startCacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if(cacheBound && cacheService != null) {
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile(Podcast19740_CACHE_FILENAME);
		}
		if(cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		if(audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(playlistExpandable) {
			if(!Podcast19740_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if(cacheSyncTask != null)  {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheService(null);
		}
		AudioCacheService.requestSave(this, cacheService);
		if(cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver  = null;
		}
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		// -1 means no vibrant colour was found, so the previous toolbar colour stays.
		if(vibrantColor != -1) {
			toolbarColor = vibrantColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only when a service is held and it has a playlist that isSamePlaylist matches with this
	 * one; false with no service or no playlist.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlaying = false;
		if(audioService != null) {
			isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the main thread, since callers
	 * include task callbacks. Null or empty stream info shows only the item title and no stream
	 * status; real stream info adds the song title after a blank line and builds status lines for
	 * online state, listeners, peak, maximum and bitrate. Artist, album and year are always
	 * cleared here.
	 */
	private void showTrackInfoDialog(final AudioItem info, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					// StreamInfo.empty() is compared by identity, so only that shared instance
					// counts as empty.
					if(streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = info.title;
						trackInfoShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");
						if(streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = info.title + nl + nl + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = info.title;
						}
						StringBuilder sb = new StringBuilder();
						// Any non-zero status reads as online.
						sb.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = info.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewHtml(info.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, stores its enum name under REPEAT_MODE
	 * with a synchronous commit, and shows the message in one reused toast, so quick taps replace
	 * its text instead of queueing several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences state = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);

		if(state != null) {
			SharedPreferences.Editor editor = state.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	/**
	 * Parks the sound type and row, then asks through a rationale dialog; OK opens the system
	 * write-settings page for this package with the answer returning in onActivityResult, while
	 * cancel or back clears the parked pair.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
								startActivityForResult(intent,WRITE_SETTINGS_PERMISSION_REQUEST);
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

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_GROUP:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_GROUP:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_GROUP:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value.
	 */
	private void showPermissionRationale(String message,  DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Parks the type and row first. Without storage write permission, a rationale dialog or a
	 * direct request is made with the sound type as request code and the pair stays parked for
	 * onRequestPermissionsResult; with it, the sound is set at once and the pair cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast19740.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest );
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

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch(type) {
				case RINGTONE_GROUP:
					setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_GROUP:
					setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_GROUP:
					setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and for ringtones a phone radio. An item passing them is sent with the playlist folder and
	 * the RingtoneManager type to SetRingtoneService, whose outcome comes back as the actions
	 * SetRingtoneReceiver listens for.
	 */
	private void setSoundFromTrack(int position, int ringtoneType) {
		if(isStorageMounted()) {
			if(playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if(!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtone = new Intent(this, SetRingtoneService.class);
					setRingtone.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
					setRingtone.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtone.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtone);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants; its only callers pass
	 * one of those.
	 */
	private String getSoundTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 this grant comes with installation, so the check returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Parks a playlist carrying this list's name and settings in the manager, then sends EXPAND
	 * with the resource array ids and file name, asking it to save afterwards. PLAYLIST_EXPANDED
	 * later delivers the result to PlaylistManagerReceiver, which stops the progress started here.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast19740_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast19740/podcast_playlist_1";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = PLAYLIST_ID;
		Playlist pl = builder.build();
		Podcast19740_PlaylistManager.setCurrentPlaylist(pl);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19740_track_files);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19740_track_titles);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19740_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19740_track_types);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		startRefreshProgress();
	}
	/**
	 * Creates the adapter on first use, otherwise hands it the current playlist and, when bound,
	 * the cache service, then restores the saved scroll row. With a playlist and a service it
	 * serves a pending auto-play only when the service is stopped, or paused on another list, so a
	 * list already playing is not interrupted; the request is dropped either way. Without the
	 * service the flags stay for the audio connection to handle.
	 */
	private void updateListAdapter() {
		if(recyclerView == null) { return; }
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					cacheService, R.layout.podcast_list_row_podcast19740));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(cacheService != null) {
					adapter.setCacheService(cacheService);
				}
			}
		}
		restoreListPosition();
		if(playlist != null) {
			if(audioService != null) {
				if(autoPlayTrack >= 0) {
					boolean playingThis  = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayFirst) {
					boolean playingThis  = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
						playTrackAt(0);
					}
				} else {
					return;
				}
				autoPlayFirst = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean hasCellularPhone() {
		final TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone; only PHONE_TYPE_NONE returns false.
		final boolean hasCellularPhone = tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasCellularPhone;
	}

	private void startRefreshProgress() {
		// With the refresh item present the progress shows at once and the flag is cleared;
		// without it the flag records the request for onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshProgress() {
		// Clears the flag even when no menu item exists, so a stale request is not replayed later.
		if(refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem); }
		refreshInProgress = false;
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME, passing maxAge in milliseconds; the answer comes
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting a full expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.action.LOAD", null,
				this, Podcast19740_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.action.SAVE", null,
				this, Podcast19740_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the playlist parked here, so it is parked before SAVE is sent.
		Podcast19740_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Receives results for one row from the remote stream lookup and the metadata tasks, and
	 * routes them into the activity's dialog fields.
	 */
	class TrackInfoCallback implements RemoteTrackInfoTask.DownloadListener, TrackInfoListener {
		private final Podcast19740 activity;
		private final AudioItem track;
		public TrackInfoCallback(final Podcast19740 activity, final AudioItem track) {
			this.activity = activity;
			this.track = track;
		}
		@Override
		public void onStreamInfo(StreamInfo result) {
			StreamInfo streamInfo = (StreamInfo) result;
			// Records the uri when the result is the shared empty instance and clears the record
			// otherwise; e.g. an empty result for uri "u1" makes the next info request for "u1"
			// skip the lookup.
			activity.lastBadHtml = streamInfo != null && streamInfo == StreamInfo.empty() ? track.uri : null;
			activity.showTrackInfoDialog(track, streamInfo);
		}
		public void onCancelled() {
			// Cleanup is posted because it removes a dialog, which needs the main thread.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				});
			}
		}
		@Override
		public void onError(String errorMessage, int code) {
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onTrackInfo(TrackInfo info) {
			trackInfoTask = null;
			pendingTrack = null;
			removeDialog(DLG_GETTING_TRACK_INFO);
			trackInfoTitle = track.title;
			trackInfoArtist = info != null ? info.artist : "";
			trackInfoAlbum = info != null ? info.album : "";
			trackInfoYear = info != null ? info.year : "";
			trackInfoShoutcast = "";
			trackInfoDescription = track.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DLG_TRACK_INFO);
		}
	}
	/**
	 * Posted to the handler when an asset cannot be opened; shows the info dialog with empty
	 * stream info so title and description still appear.
	 */
	static private class ErrorPostRunnable implements Runnable {
		private final Podcast19740 activity;
		private final AudioItem track;
		public ErrorPostRunnable(final Podcast19740 activity, final AudioItem track) {
			this.activity = activity;
			this.track = track;
		}
		@Override
		public void run() {
			activity.removeDialog(DLG_GETTING_TRACK_INFO);
			activity.showTrackInfoDialog(track, StreamInfo.empty());
		}
	}
	/**
	 * Posted when the progress dialog is prepared without a pending row; removes it and reports
	 * the failure.
	 */
	static private class NoTrackRunnable implements Runnable  {
		private final Podcast19740 activity;
		public NoTrackRunnable(final Podcast19740 activity) {
			this.activity = activity;
		}
		@Override
		public void run() {
			activity.removeDialog(DLG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
	private boolean isNewHtml(String uri) {
		// False for a null uri or for the uri last recorded as returning empty stream info; e.g.
		// with lastBadHtml "u1", "u1" gives false and "u2" gives true.
		return uri != null && !uri.equals(lastBadHtml);
	}
	/**
	 * LOADED and EXPANDED both adopt the manager's parked playlist, set repeat to OFF and apply
	 * the shuffle mode, sync it with the audio service and redraw; LOADED also saves it back and
	 * EXPANDED also stops the progress. NOT_LOADED falls back to an expand, and an ERROR with
	 * ERROR_EXPANDING stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced below: the service
				// counts as free for this list when it has no list or the same one.
				boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast19740_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The breaks skip the hand-over: with no service, or when the service holds a
					// different playlist, it keeps its own list. Otherwise the loaded list takes
					// the service's current track and playback state and becomes the service's
					// list.
					do
					{
						if(audioService == null || playlist == null)  { break; }
						Playlist playlist2 = audioService.getPlaylist();
						if(playlist2 != null) {
							Playlist.ensureInitialized();
							if(!playlist2.isEqualTo(playlist)) {
								if(!playlist2.isSamePlaylist(playlist)) { break; }
								// Same playlist in a different instance: sync the current
								// index with the service's current track.
								int index = playlist2.getCurrentIndex();
								// When the service's index does not point at the same item in the
								// loaded list, the service's current item is looked up by item,
								// then by uri; e.g. a refreshed feed where the playing episode
								// moved from row 0 to row 2 is found at 2.
								if(index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
									AudioItem serviceItem = audioService.getCurrentItem();
									index = serviceItem != null ? 
											playlist.indexOf(serviceItem) : -1;
									if(index == -1 && serviceItem != null) {
										index = playlist.indexOfUri(serviceItem.uri);
									}
								}
								if(playlist.isValidIndex(index)) {
									playlist.setCurrentIndex(index);
								}
							}
							// Copying the service state lets the row menus, which read
							// playlist.state, match what is playing.
							playlist.state = audioService.getPlaybackState();
						}
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					while(false);
					updateListAdapter();
					savePlaylist();
					if(isActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as for PLAYLIST_LOADED, but the expanded list is not saved
				// here because the expand was asked to save on its own.
				boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast19740_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					do
					{
						if(audioService == null || playlist == null)  { break; }
						Playlist playlist2 = audioService.getPlaylist();
						if(playlist2 != null) {
							Playlist.ensureInitialized();
							if(!playlist2.isEqualTo(playlist)) {
								if(!playlist2.isSamePlaylist(playlist)) { break; }
								// Same playlist in a different instance: sync the current
								// index with the service's current track.
								int index = playlist2.getCurrentIndex();
								if(index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
									AudioItem serviceItem = audioService.getCurrentItem();
									index = serviceItem != null ? 
											playlist.indexOf(serviceItem) : -1;
									if(index == -1 && serviceItem != null) {
										index = playlist.indexOfUri(serviceItem.uri);
									}
								}
								if(playlist.isValidIndex(index)) {
									playlist.setCurrentIndex(index);
								}
							}
							playlist.state = audioService.getPlaybackState();
						}
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					while(false);
					updateListAdapter();
					if(isActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// no-op
			} else if ("com.mivorio.dev430593.app578365.Podcast19740.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This broadcast indicates that the load or expand failed
				String statusName = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// valueOf needs the exact enum name; any other text throws
					// IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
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
	/**
	 * Keys in the activity's own preferences file written by saveListState; only STATE_LIST_INDEX
	 * is read back, by restoreListPosition.
	 */
	private static final String STATE_LIST_INDEX = "listIndex"; 
	private static final String STATE_PLAYER_STATE = "playerState"; 
	private static final String STATE_CURRENT_TRACK = "currentTrack"; 

	private void restoreListPosition() {
		// Scrolls to the saved row, or to row 0 when nothing was saved.
		int savedIndex = 0;
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			savedIndex = settings.getInt(STATE_LIST_INDEX, savedIndex);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
			// state name and current index, with commit so the write finishes before the call
			// returns.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(STATE_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(STATE_PLAYER_STATE, playlist.state.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

}
