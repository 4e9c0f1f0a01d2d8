/*
 * Activity that lists a podcast's episodes in a RecyclerView and drives playback, downloads and
 * track-info dialogs for them. onStart binds AudioService and starts and binds AudioCacheService,
 * and registers four LocalBroadcastManager receivers; onStop saves, unbinds and unregisters them
 * in turn. The playlist either comes straight from resource arrays in onCreate or, when
 * expandable, arrives later from Podcast19618_PlaylistManager through the PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcasts. Each time a service connects or a playlist arrives, the playlist
 * is shared with AudioService, CacheSyncTask reconciles cache states and a pending auto-play index
 * is consumed once. Row context menus encode the action as a group id and the track index as the
 * item id, which onContextItemSelected decodes; ringtone actions park their request in
 * pendingPermissionRequest and pendingPermissionTrack across the permission and settings
 * callbacks.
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
 * The activity passes itself three times to the PlaylistAdapter it creates in refreshAdapter, as
 * view click listener, episode click listener and episode context-menu listener.
 */
public class Podcast19618 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.OnEpisodeMenuListener {

	@Override
	public void onEpisodeClick(int index) {
		// A negative index, such as a row that no longer has an adapter position, opens nothing.
		if (index < 0)
			return;
		Intent intent = new Intent(this, Podcast19618_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP makes an Episode screen already in the task come to the front
		// with the screens above it cleared, rather than stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The playlist is placed in Podcast19618_PlaylistManager before the launch, so it is
		// already stored there when the intent is started.
		Podcast19618_PlaylistManager.setCurrentPlaylist(playlist);
		// The intent is not started here; it is wrapped in an IntentLauncher and handed to
		// AdHelper.showInterstitial, which receives the launcher along with the activity.
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Each menu entry is added with a GROUP_* constant as its group id and the row's track index
	 * as its item id; onContextItemSelected reads both back to pick the action and the track.
	 */
	@Override
	public void onCreateEpisodeMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// While the cache service is unbound no playback or download entries are offered at
			// all; only the header and, when allowed, Share are shown.
			if (audioCacheService != null) {
				boolean currentTrack;
				// First branch covers remote items that are neither local files nor cached, where
				// download and stream choices apply; cached or local items fall to the else branch
				// below.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (downloadOptionsEnabled) {
						boolean urlIsAvailableToDownload;
						String uri = item.uri;
						CacheItem.CacheState cacheState;
						// Downloading is offered unless the cache already reports QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING. For example, state NONE gives both
						// Download-and-play and Download, while STREAMING gives only Download
						// because of the check just below.
						urlIsAvailableToDownload = audioCacheService != null
								&& (cacheState = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING;

						if (urlIsAvailableToDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}
					String uri2 = item.uri;
					// Cancel is offered only while the cache reports DOWNLOADING for this uri.
					boolean urlIsBeingDownloaded = audioCacheService != null
							&& audioCacheService.getStatus(uri2) == CacheItem.CacheState.DOWNLOADING;
					if (urlIsBeingDownloaded) {
						menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
					String uri3 = item.uri;
					CacheItem.CacheState cacheState3;
					// Streaming is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED
					// or PLAYING, so a QUEUED or STOPPED item can still be streamed.
					boolean urlIsAvailableToStream = audioCacheService != null
							&& (cacheState3 = audioCacheService.getStatus(uri3)) != CacheItem.CacheState.STREAMING
							&& cacheState3 != CacheItem.CacheState.DOWNLOADING
							&& cacheState3 != CacheItem.CacheState.DOWNLOADED
							&& cacheState3 != CacheItem.CacheState.PLAYING;
					if (urlIsAvailableToStream) {
						menu.add(GROUP_PLAY_STREAM, index, 0, R.string.audio_context_menu_stream);
					}
					// A row counts as the current track only when the service is bound, holds this
					// same playlist and this index is the playlist's current one.
					currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(index);
					if (currentTrack && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					// For a remote current track, Stop needs the service to be playing or paused,
					// and Rewind further needs a position above zero; any other track gets Rewind
					// only when the cache has saved progress above zero for it.
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(index);
					// For local or cached items the state is read from the playlist itself, which
					// setPlayableAudioState fills from the service when a playlist is loaded.
					AudioService.PlaybackState playerState = playlist.state;
					// Play is hidden only for the current track while Playing. For example, a
					// current track that is Paused shows Play and Stop but not Pause, while one
					// that is Preparing shows Play, Pause and Stop.
					if (!currentTrack || playerState != AudioService.PlaybackState.Playing) {
						menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
					}
					if (currentTrack) {
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
							menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only once the cache service reports the uri as cached.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(GROUP_DELETE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19618_activity_title);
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
		// Parent reachability is decided by the shared static NavigationChecker using the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 marks the index as not yet known; onCreate fills it once from ActivityHelper, and share
	 * text uses it to fetch the activity title as a fallback.
	 */
	int themeColor = -1;

	/**
	 * Group ids for the row context menu; onContextItemSelected switches on them, so each must be
	 * unique among these constants. They are a separate id space from the dialog ids below.
	 */
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_DELETE_FROM_CACHE = 19;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_STREAM = 14;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
	 * progress dialog starts the metadata fetch when it is prepared.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final String ANALYTICS_DEVICE_TYPE = "Podcast";

	private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

	/**
	 * The same values 1, 2 and 3 serve both as runtime permission request codes and as the kind of
	 * sound to set, so onRequestPermissionsResult can map a code straight back to ringtone,
	 * notification or alarm.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = PERMISSION_RINGTONE + 1;
	private static final int PERMISSION_ALARM = PERMISSION_RINGTONE + 2;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Both hold -1 when nothing is pending; they carry the sound kind and track index across the
	 * rationale dialog, the system permission dialog and the write-settings screen, and every exit
	 * path resets them to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private Playlist playlist;
	private LoadTask cacheSource;

    private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Read from PodcastPreferences.getDefaultPlayMode on every onStart; STREAM applies until then.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

    /**
     * Kept only while the options menu contains the refresh item, so showRefreshAction and
     * hideRefreshAction can expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was requested before refreshMenuItem existed; onCreateOptionsMenu
	 * applies it once the item is found, and it is kept across recreation in instance state.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * One Toast is reused by setRepeatMode so rapid repeat-mode taps replace the message instead
	 * of queueing several.
	 */
	private Toast toast = null;

	private int stateMask = -536870913;
	private int savedStateMask = -536870913;
	private int toolbarColor;

	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager broadcastManager;

	// set while the activity is being recreated for a configuration change
	private boolean retainingInstance;

	/**
	 * Static, so its value is shared by every instance of this activity; while false,
	 * onCreateEpisodeMenu adds neither download entry.
	 */
	private static boolean downloadOptionsEnabled;

    /**
     * Asks for track 0 to be played once both playlist and service are ready; onServiceConnected
     * or refreshAdapter clears it after acting, and onCreate resets it to false.
     */
    private boolean playFirstTrackPending;

	private boolean playlistExpandable;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra on a fresh start, or -1 for
	 * none; whichever of onServiceConnected and refreshAdapter first sees both a playlist and a
	 * service consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * audioCacheStarted is set when onStart issues the start and bind, audioCacheBound only once
	 * the connection arrives; together they stop a second bind while one is pending and tell
	 * onStop whether to unbind.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is taken from the WeakBinder's reference; if that yields null,
			// the playlist hand-off below is skipped and only the bound flag and menu are updated.
			audioService = (AudioService) ((WeakBinder) binder).reference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is the same as ours, the
				// activity adopts the service's instance so both share one current index and
				// state; if the service's playlist is empty or absent, ours is handed over; a
				// different non-empty playlist is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// The value 2 is set on the service every time it is given this playlist,
						// matching the PLAYER_TYPE extra put on the intents this activity sends.
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Cache states are reconciled now because CacheSyncTask needs the bound service to
				// mark which item is playing, paused or streaming.
				startCacheSync();

				// An explicit auto-play index takes precedence over playing the first track; both
				// requests are cleared so playback is started only once.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstTrackPending = false;
				} else if (playFirstTrackPending) {
					playTrackAt(0);
					playFirstTrackPending = false;
				}
			}
			// Rebuilding the menu lets onPrepareOptionsMenu show the go-to-current-track item now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
			audioCacheBound = true;

			// The shared cache file is switched to first and this podcast's own cache file is
			// preloaded; a later LOADED broadcast for either file name triggers another sync in
			// AudioCacheServiceReceiver.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast19618_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// The adapter receives the cache service so rows can reflect cache states;
			// recyclerView is always assigned in onCreate, before onStart can bind.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// The adapter is detached from the cache service so rows stop querying it while it is
			// gone.
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};

	private boolean blinkOn;

	/**
	 * Each run flips the current-time view between visible and invisible, giving a blinking time
	 * display; blinkOn holds the phase between runs.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the service position into the seek bar and time text; a position of -1 is
			// shown as "0:00". The runnable re-posts itself every 1000 ms only while the service
			// is playing, and stops once seekBar is nulled in onStop.
			if (audioService != null) {
				if (seekBar != null) {
					int newPos = audioService.getPosition();
					if (newPos != -1) {
						seekBar.setProgress(newPos);
						setCurrentTimeText(formatPosition(newPos));
					}
					else {
						seekBar.setProgress(newPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast19618.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Created when the activity is constructed, so it posts to the main thread's looper; it is
	 * used to run dialog changes from metadata task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flags 0 means an existing PendingIntent with the same request code and an equal intent would
	 * be returned with its old extras, so callers pass a fresh code from RequestCodes.next() to
	 * keep each track's intent distinct.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
	 * playlist id when known, the playlist manager prefix and an optional title. It also embeds a
	 * PendingIntent for the manager's load of Podcast19618_playlist.json, built by
	 * createLoadIntent with its own fresh request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast19618_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
		}

		Intent loadIntent = Podcast19618_PlaylistManager.createLoadIntent(context, "Podcast19618_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. For
	 * example, title "Ep 1", album "Show" and no artist or date give "Ep 1 (Show) " followed by
	 * the uri. An empty title yields the uri alone, and a null item yields an empty string inside
	 * listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String label = item.title;
			if (label != null && label.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = date != null && date.length() > 0;
				// The parenthesised part is added only when at least one of artist, album or date
				// is non-empty, with ", " separating whichever are present.
				if(haveArtist || haveAlbum || haveDate) {
					label += " (";
					if (haveArtist) {
						label +=  artist;
						if (haveAlbum) {
							label += ", " + album;
						}
						if (haveDate) {
							Date dateParsed = DateParser.parse(date);
							// Dates are parsed by DateParser and shown abbreviated in the device
							// locale by DateUtils, with no time of day.
							label += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveAlbum) {
						label +=  album;
						if (haveDate) {
							Date dateParsed = DateParser.parse(date);
							label += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveDate) {
						Date dateParsed = DateParser.parse(date);
						label += DateUtils.formatDateTime(this, dateParsed.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					label += ")";
				}
				// The label always holds the title here, so a space always separates it from the
				// uri.
				if (label.length() > 0) {
					label += " ";
				}
				trackInfo = label + item.uri;
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen result is handled; the result code is not consulted and
		// canWriteSettings is checked again instead.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				// Result from WRITE_SETTINGS permission request
				if (canWriteSettings()) {
					// When access was granted and a request is still pending, it resumes in
					// requestRingtoneSet, which next checks the storage permission.
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
						requestRingtoneSet(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			} break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		// Play hands the playlist to the service and asks it to play the playlist's current index,
		// or 0 when there is no playlist, then records a "Play" analytics event.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackAt = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackAt);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(ANALYTICS_DEVICE_TYPE, "Play", "Podcast19618");
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			// When the service holds this playlist, Previous is forwarded to the service;
			// otherwise only the local playlist's cursor moves and the list is redrawn, with a
			// toast when there is no playlist at all. Next below follows the same pattern.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				RecyclerView.Adapter adapter;
				playlist.previous();
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				RecyclerView.Adapter adapter;
				playlist.next(Playlist.AdvanceReason.MANUAL);
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				getString(R.string.audio_shuffle_is_on);
			}
			else {
				getString(R.string.audio_shuffle_is_off);
			}

		} else if (id == R.id.indicator_repeat) {
			// Each tap advances the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with
			// no playlist the mode counts as OFF, so the tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
				} break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
	 * a private preferences file named after SoundBoardActivity, and shows msg as a toast; the
	 * options menu passes null, so those changes are silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index that onCreateEpisodeMenu stored; an id of -1, or a group
		// not listed below, leaves handled false and the item goes to the superclass.
		int id = item.getItemId();
		boolean handled = false;
		if (id != -1) {
			int groupId = item.getGroupId();
			handled = true;
			switch (groupId) {
				case GROUP_PLAY:
				case GROUP_PLAY_STREAM: {
					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(ANALYTICS_DEVICE_TYPE, "Play", "Podcast19618");
				} break;
				case GROUP_PAUSE: {
					// Pause and Stop act only when the chosen row is the current track of the
					// playlist the service holds; on any other row they do nothing.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} break;
				case GROUP_STOP: {
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} break;
				// For the current track the service seeks to 0 and the saved progress is reset;
				// for other rows only the saved progress is reset, which needs the cache service.
				// playTrackAt later sends that progress as SEEK_TO, so the next play starts from
				// the beginning.
				case GROUP_REWIND: {
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}
							rewound = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(id), 0);
								rewound = true;
							}
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} break;
				case GROUP_INFO: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							// The item is parked in pendingTrack; preparing the progress dialog in
							// onPrepareDialog starts the metadata fetch for it.
							pendingTrack = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				} break;
				case GROUP_RINGTONE: {
					if (ringtoneAllowed) {
						// Setting a sound first needs system-settings write access; without it the
						// user is sent through requestWriteSettingsPermission, and
						// onActivityResult resumes the request.
						if (canWriteSettings()) {
							requestRingtoneSet(PERMISSION_RINGTONE, id);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_RINGTONE, id);
						}
					}
				} break;
				case GROUP_NOTIFICATION: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(PERMISSION_NOTIFICATION, id);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION, id);
						}
					}
				} break;
				case GROUP_ALARM: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(PERMISSION_ALARM, id);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_ALARM, id);
						}
					}
				} break;
				case GROUP_SHARE: {
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(id);
							if (item2 != null) {
								// The share text comes from buildTrackLabel, with the activity
								// title wrapped in listening_to used when that text is empty.
								String trackText = buildTrackLabel(item2);
								String sharedText = (trackText.length() == 0) ?
										getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor)) : trackText;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharedText);
							}
							else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				} break;
				case GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						// Live streams and local items are excluded; only remote files can be
						// downloaded.
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
							int playRequest = RequestCodes.next();
							// The PendingIntent is fired by the cache service to play this track
							// once the download finishes.
							PendingIntent playIntent = getPlayPendingIntent(this, playlist, id, item2.title, playRequest);
							if (playIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(item2.uri, false, true, playIntent);
								}
								else {
									// With the cache service unbound, the same request is sent as
									// a DOWNLOAD action to AudioCacheService carrying the uri, the
									// autoplay flag and the play PendingIntent as extras.
									Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
									intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent(ANALYTICS_DEVICE_TYPE, "Play", "Podcast19618");
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				} break;
				case GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false);
							}
							else {
								// Same fallback as above, but with AUTOPLAY false and no play
								// intent, so the file is only stored.
								Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				} break;
				case GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item2 = playlist.getItem(id);
							if (item2 != null) {
								audioCacheService.cancelDownload(item2.uri);
							}
						}
					}
				} break;
				case GROUP_DELETE_FROM_CACHE: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item2.uri);
							}
							else {
								// Without a bound cache service, deletion is requested through the
								// AudioCache DELETE action with the uri as extra.
								Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
				} break;
				default: {
					handled = false;
				} break;
			}
		}
		return handled ? true : super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast19618_activity_title);

		// Views and the layout manager are set up before any playlist is built, because
		// refreshAdapter returns early while recyclerView is null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ActivityHelper.getActivityIndex(this);
		}

		boolean showingPlaylistOptions = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match those written in onSaveInstanceState, including the spelling
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				// A restored pendingTrack means the progress dialog was open, which makes the
				// playlist reload ignore the file's age below.
				showingPlaylistOptions = true;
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
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		// Auto-play is read only on a fresh start, so recreating the activity after a rotation
		// does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrackPending = false;
		// When the playlist manager is idle, an expandable playlist is requested from its saved
		// JSON file, while a fixed one is built here at once from the four resource arrays.
		if (!Podcast19618_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast19618_track_types, R.array.Podcast19618_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload immediately while a track info dialog is being restored, otherwise accept a day-old file
				refreshPlaylistFile((showingTrackInfo || showingPlaylistOptions) ? 0L : 86400000L);
			}
			else {
				// Name and settings match those used in expandPlaylist, so both ways of building
				// produce the same playlist identity.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Podcast19618/podcast_playlist_15";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder
					.addTracks(this,
				        R.array.Podcast19618_track_files,
				        R.array.Podcast19618_track_titles,
				        R.array.Podcast19618_track_descriptions,
				        R.array.Podcast19618_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				tracksBuilder.shuffleMode = getPlayOrder();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19618_Episode";
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// load is already in progress
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, expandability is recomputed; after
				// recreation the restored values are kept. The playlist itself arrives through
				// PlaylistManagerReceiver.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast19618_track_types, R.array.Podcast19618_track_files);
			}
			if (Podcast19618_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it; both OK
			// and cancel clear showingTrackInfo so onSaveInstanceState does not reopen the dialog.
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
			} break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling stops the running metadata task and removes the dialog so the next
				// showDialog creates a fresh one; with no task running, cancelling changes no
				// state.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			} break;
			default: dialog = super.onCreateDialog(id); break;
		}
		return dialog;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone radio when setting a ringtone; each failure shows its own toast. On success
	 * SetRingtoneService does the work and reports through SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					// Only the ringtone kind needs a phone radio; notification and alarm sounds
					// can still be set on devices without one.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}

			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void requestRingtoneSet(int permissionRequest, int track) {
		// The request is recorded before any dialog is shown, because the rationale callbacks and
		// onRequestPermissionsResult read it back later.
		pendingPermissionRequest = permissionRequest;
		pendingPermissionTrack = track;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
			// check if we should explain what we are requesting
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	DialogInterface.OnClickListener doNotShowListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// user confirmed, ask again with the system dialog
								ActivityCompat.requestPermissions(Podcast19618.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
							} break;
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							} break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request),
                    doNotShowListener, cancelListener);
		    }
		    else {
		    	// The PERMISSION_* value is the request code, letting onRequestPermissionsResult
		    	// tell which sound kind was asked for.
		    	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    			permissionRequest);
		    }
		}
		else {
			// With storage access already granted, the sound is set at once and the pending
			// request cleared.
			switch (permissionRequest) {
				case PERMISSION_RINGTONE: {
					setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
				} break;
				case PERMISSION_NOTIFICATION: {
					setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case PERMISSION_ALARM: {
					setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
				} break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Always shows the rationale; OK opens the system write-settings screen for this package and
	 * its result returns through onActivityResult with REQUEST_WRITE_SETTINGS, while Cancel or
	 * dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int track) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionTrack = track;
		DialogInterface.OnClickListener doNotShowListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// user confirmed, open the system settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					} break;
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					} break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				doNotShowListener, cancelListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is shown as an always-visible action with its icon when shareMenuEnabled,
		// otherwise it is removed.
		if(shareMenuEnabled) {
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
		// The refresh item is kept only when needRefreshAction; if progress was requested before
		// the menu existed, it is applied now through showRefreshAction.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				showRefreshAction();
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
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any metadata task still running and drops the track and service references held
		// by the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				boolean playingCurrentPlaylist = false;
				int currentIndex = -1;
				// The current track can be opened only when the service holds this playlist and a
				// current index exists; otherwise a toast explains there is none. Both outcomes
				// report the item as handled.
				if (playlist != null && audioService != null) {
					playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					currentIndex = playlist.getCurrentIndex();
				}
				if (playingCurrentPlaylist && currentIndex != -1) {
					intent = new Intent(this, Podcast19618_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast19618_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					retVal = true;
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					retVal = true;
				}
			} break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
			} break;
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
			} break;
			case R.id.refresh: {
				// The scroll position is saved first, so the restoreListPosition called from
				// refreshAdapter returns to it when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(ANALYTICS_DEVICE_TYPE, "Refresh", "Podcast19618");

				retVal = true;
			} break;
			case R.id.preferences: {
				retVal = true;
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			} break;
			case R.id.share: {
				String sharedText = "";
				// if the player is active, share the track being played
				if(audioService != null && audioService.isActive()){
					String playerName = audioService.getNowPlayingText();
					if ((playerName != null) && (playerName.length() > 0) && (!playerName.equals(getString(R.string.no_track)))) {
						sharedText = getString(R.string.listening_to, playerName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText = sharedText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = buildTrackLabel(playlist.getCurrentItem());
				}
				String shareText = (sharedText.length() == 0) ?
						getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor)) : sharedText;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				retVal = true;
			} break;
			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null, Podcast19618.this, audioService.getClass());
					startService(serviceIntent);
				}
				retVal = true;
			} break;
			default:
				break;
		}
		// Items not handled above fall through to the superclass.
		return retVal || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving on every pause keeps the list position, player state name and current index in
		// the activity's preferences.
		saveListPosition();

		// Cleared on each pause; it is set again by onRetainCustomNonConfigurationInstance when
		// the activity is torn down for a configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional section, artist, album, year, stream details and description, is shown
			// together with its heading and divider line only when its text is non-empty, and all
			// three views are hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				{
					TextView track_info = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (track_info != null) {
						// A missing or empty title shows the track_has_no_title string instead.
						String info_text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						track_info.setText(info_text);
					}
				}
				{
					View track_info_heading = trackInfoView.findViewById(R.id.artist_heading);
					View track_info_line = trackInfoView.findViewById(R.id.artist_line);
					TextView track_info = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (track_info_heading != null) {
							track_info_heading.setVisibility(View.VISIBLE);
						}
						if (track_info_line != null) {
							track_info_line.setVisibility(View.VISIBLE);
						}
						if (track_info != null) {
							track_info.setText(trackInfoArtist);
							track_info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (track_info_heading != null) {
							track_info_heading.setVisibility(View.GONE);
						}
						if (track_info_line != null) {
							track_info_line.setVisibility(View.GONE);
						}
						if (track_info != null) {
							track_info.setVisibility(View.GONE);
						}
					}
				}

				{
					View track_info_heading = trackInfoView.findViewById(R.id.album_heading);
					View track_info_line = trackInfoView.findViewById(R.id.album_line);
					TextView track_info = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (track_info_heading != null) {
							track_info_heading.setVisibility(View.VISIBLE);
						}
						if (track_info_line != null) {
							track_info_line.setVisibility(View.VISIBLE);
						}
						if (track_info != null) {
							track_info.setText(trackInfoAlbum);
							track_info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (track_info_heading != null) {
							track_info_heading.setVisibility(View.GONE);
						}
						if (track_info_line != null) {
							track_info_line.setVisibility(View.GONE);
						}
						if (track_info != null) {
							track_info.setVisibility(View.GONE);
						}
					}
				}

				{
					View track_info_heading = trackInfoView.findViewById(R.id.year_heading);
					View track_info_line = trackInfoView.findViewById(R.id.year_line);
					TextView track_info = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (track_info_heading != null) {
							track_info_heading.setVisibility(View.VISIBLE);
						}
						if (track_info_line != null) {
							track_info_line.setVisibility(View.VISIBLE);
						}
						if (track_info != null) {
							track_info.setText(trackInfoYear);
							track_info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (track_info_heading != null) {
							track_info_heading.setVisibility(View.GONE);
						}
						if (track_info_line != null) {
							track_info_line.setVisibility(View.GONE);
						}
						if (track_info != null) {
							track_info.setVisibility(View.GONE);
						}
					}
				}

				{
					View track_info_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View track_info_line = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView track_info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (track_info_heading != null) {
							track_info_heading.setVisibility(View.VISIBLE);
						}
						if (track_info_line != null) {
							track_info_line.setVisibility(View.VISIBLE);
						}
						if (track_info != null) {
							track_info.setText(trackInfoShoutcast);
							track_info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (track_info_heading != null) {
							track_info_heading.setVisibility(View.GONE);
						}
						if (track_info_line != null) {
							track_info_line.setVisibility(View.GONE);
						}
						if (track_info != null) {
							track_info.setVisibility(View.GONE);
						}
					}
				}

				{
					View description_heading = trackInfoView.findViewById(R.id.description_heading);
					View description_line = trackInfoView.findViewById(R.id.description_line);
					final TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (description_heading != null) {
							description_heading.setVisibility(View.VISIBLE);
						}
						if (description_line != null) {
							description_line.setVisibility(View.VISIBLE);
						}
						if (description_text != null) {
							description_text.setText(trackInfoDescription);
							description_text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out, restoring trackInfoScrollY from saved state; values are
								// reset to 0 for freshly fetched info.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (description_heading != null) {
							description_heading.setVisibility(View.GONE);
						}
						if (description_line != null) {
							description_line.setVisibility(View.GONE);
						}
						if (description_text != null) {
							description_text.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrack;
			if (item != null) {
				// Live streams are queried with RemoteTrackInfoTask unless the uri equals
				// lastBadHtml, the last url that failed with code -3 or -1, in which case empty
				// stream info is shown at once without another request.
				if (item.type.isLiveStream()) {
					if (isDifferentHtml(item.uri)) {
						pendingTrack = item;
						RemoteTrackInfoTask.DownloadListener completed = new RemoteTrackInfoTask.DownloadListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -3 and -1 keep the url.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						RemoteTrackInfoTask asyncTask = new RemoteTrackInfoTask(completed);
						trackInfoTask = asyncTask;
						asyncTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					pendingTrack = item;
					// On completion the progress dialog is removed, the fields are filled from the
					// item and the fetched info, with empty artist, album and year when info is
					// null, and the info dialog is shown.
					TrackInfoListener completed = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
							pendingTrack = null;
							trackInfoTitle = item.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						AssetMetadataTask asyncTask = new AssetMetadataTask(completed);
						trackInfoTask = asyncTask;
						try {
							String fileUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder. For example,
							// folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or
							// empty folder leaves "ep1.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
							asyncTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ioex) {
							ioex.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								// Removal is posted rather than done here, because this code runs
								// while the same dialog is still being prepared for showing.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Podcast19618.this, R.string.error_unable_to_load_data, Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						}
					}
					else {
						StreamMetadataTask asyncTask = new StreamMetadataTask(completed);
						trackInfoTask = asyncTask;
						asyncTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no pending track, for example when restored state held none, the progress
				// dialog is closed with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Podcast19618.this, R.string.error_unable_to_load_data, Toast.LENGTH_LONG)
									.show();
						}
					});
				}
			}
		}
	}

	/**
	 * The task and pending track are cleared at once; the dialog swap is posted to handler so it
	 * runs on the main thread whichever thread delivered the info.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// Stream info other than StreamInfo.empty() adds the current song to the title and builds
		// five lines of stream details. For example, title "Radio" and song "Song" give "Radio", a
		// blank line, then "Song"; status 0 reads as offline and any other value as online.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = getString(info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared because stream info does not provide them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean playingCurrentPlaylist = false;
			int currentIndex = -1;
			if (playlist != null && audioService != null) {
				playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
			}
			// Uses the same test as the go-to-current-track handler, so the item is visible
			// exactly when selecting it would open a track.
			item.setVisible(playingCurrentPlaylist && currentIndex != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE: {
				// Each granted code sets the sound kind it names for the track stored in
				// pendingPermissionTrack; a denial or an empty result array sets nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case PERMISSION_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		// The pending request is cleared after every result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: EXPANDED status expands again, while
		// SAVED reloads the file when it is over a day old.
		if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast19618_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				refreshPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys written here mirror those read back in onCreate.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is captured only while the info dialog is showing; otherwise the
		// field's last value goes unsaved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceStartRequested blocks a second bind while the first connection is still pending;
		// BIND_AUTO_CREATE creates AudioService if it is not running.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
					getApplicationContext(), // so we don't leak context
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast19618_cache.dat");
		}

		// Each receiver is registered only when its field is null, matching onStop, which
		// unregisters it and nulls the field.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast19618_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected; clearing both
		// flags lets the next onStart bind again.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}

		// The save request uses audioCacheService before it is nulled just below, so it must stay
		// ahead of the unbind.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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

		// Cached view references are dropped; seekBar being null also stops progressUpdater from
		// re-posting.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * True whenever the bound service holds this same playlist, whatever its playback state;
	 * AudioServiceReceiver and the previous and next buttons rely on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * All start false; they gate the ringtone, notification, alarm and share actions and the share
	 * menu item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuEnabled = false;

	private boolean canWriteSettings() {
		boolean retVal;
		// Before Android 6.0 settings writes need no user grant, so the check always passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}
		else {
			retVal = true;
		}
		return retVal;
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE,
		// as on Wi-Fi-only devices, returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	private static String getAnalyticsEventName() {
		// Yields "podcast_event".
		return ANALYTICS_DEVICE_TYPE.toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				nameId = R.string.alarm_sound;
			} break;
			case RingtoneManager.TYPE_RINGTONE: {
				nameId = R.string.ringtone;
			} break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				nameId = R.string.notification_sound;
			} break;
			// Only the three RingtoneManager sound types have names; any other value throws.
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Stores an empty playlist built with the same name and settings as onCreate in the manager,
	 * then asks the manager service to expand it from the four resource arrays and save the result
	 * to Podcast19618_playlist.json. Refresh progress stays shown until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast19618_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Podcast19618/podcast_playlist_15";
		playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		playlistBuilder.shuffleMode = getPlayOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19618_Episode";
		Podcast19618_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast19618_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast19618_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast19618_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast19618_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19618_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if(playOrder == null){
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playOrder = audioService.getShuffleMode();
			}
			else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * State of the two info dialogs, saved in onSaveInstanceState so a recreated activity reopens
	 * them with the same content.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so a value written on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	private void restoreListPosition() {
		// Reads the position written by saveListPosition from this activity's own preferences,
		// defaulting to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

	}

	private void saveListPosition() {
		int firstVisible;
		if (layoutManager != null) {
			// NO_POSITION, returned when no row is fully visible, is stored as 0.
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The player state name and current index are stored alongside the scroll
						// position.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    private int displayRotation = -1;

    private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls give it the new playlist and attach the cache
		// service only when it is non-null, so an existing one is not cleared.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast19618));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean pendingPlay;
			boolean samePlaylist;
			// Auto-play fires only when the service is stopped, or paused on another playlist. For
			// example, with the service paused on this same playlist nothing is played, yet the
			// request is still cleared so it cannot fire later.
			if (autoPlayTrackIndex >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				pendingPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (pendingPlay) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				playFirstTrackPending = false;
			}
			else {
				if (playFirstTrackPending) {
					samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					pendingPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
					if (pendingPlay) {
						playTrackAt(0);
					}
					playFirstTrackPending = false;
				}
			}
		}
	}

	private boolean isDifferentHtml(String html) {
		// A null uri never counts as different, and while lastBadHtml is null any non-null uri
		// does.
		return html != null && !html.equals(lastBadHtml);
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The current index is set before the item is read, and the item comes from the
			// adapter, so nothing plays while the adapter is absent.
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);

				if (audioCacheService != null) {
					// Saved progress is sent as SEEK_TO so playback resumes where it stopped; 0
					// after a rewind starts from the beginning, and a negative value adds no seek.
					int progress = audioCacheService.getProgress(item.uri);
					if (progress >= 0) {
						intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
					}
				}
				startService(intent);

				trackTitleView = null;
				// If the service is not bound yet, the play intent is also used to bind it, so
				// onServiceConnected runs once it is up.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * Checks the file on disk through the cache service's path; false while the service is unbound
	 * or the name is null or empty. CacheSyncTask calls it from its background thread.
	 */
	private boolean fileExistsInCache(String filename) {
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	private void startCacheSync() {
		// Each call starts a new task, replacing the reference to any earlier one; the two
		// connections and the LOADED broadcast all trigger it.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Formats a position in milliseconds for the time text.
	 */
	private static String formatPosition(int position) {
		return FormatUtils.formatDurationMillis(position);
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			// The view is looked up lazily on first use.
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	// brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Rules per cached entry: a pinned entry is unpinned unless the cache is available and its
		 * file exists; an unpinned DOWNLOADED entry is pinned when both hold, else reset to NONE;
		 * QUEUED remote files are queued again when downloads are allowed; PLAYING or STREAMING
		 * entries that are not the current track become STOPPED. The result says whether anything
		 * changed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast19618.this.playlist;
			AudioService audioService = Podcast19618.this.audioService;
			boolean changed = false;
			// A local copy keeps the service reference stable while the loop runs.
			final AudioCacheService audioCacheService = Podcast19618.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean networkAllowed = NetworkPolicy.isCacheAvailable();
				boolean queueAllowed = NetworkPolicy.isDownloadAllowed();
				if (audioService != null) {
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands for the
					// current item, and currentTrack is also checked together with
					// playingCurrentPlaylist below.
					AudioItem currentItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(networkAllowed && fileExistsInCache(cacheItem.fileName))) {
										audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkAllowed && fileExistsInCache(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (queueAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentPlaylist || !currentTrack)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and otherwise the entry is left
							// as it is.
							if (playingCurrentPlaylist && currentTrack) {
								CacheItem.CacheState status2;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status2 = CacheItem.CacheState.STREAMING;
									}
									else {
										status2 = CacheItem.CacheState.PLAYING;
									}
								}
								else if (audioService.isPaused()) {
									status2 = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								audioCacheService.setStatus(uri, status2);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, only the pin and DOWNLOADED reconciliation runs; playback
					// states are not touched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (networkAllowed && fileExistsInCache(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setPinned(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkAllowed && fileExistsInCache(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the playlist instead.
	 */
	private void refreshPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.action.LOAD", null,
				this, Podcast19618_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19618_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.action.SAVE", null,
				this, Podcast19618_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19618_playlist.json");
		// The manager saves whatever playlist is stored in it, so the current one is placed there
		// before the SAVE action is sent.
		Podcast19618_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// if the menu item is not there yet, remember to show the progress once it is
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			// Expanding the item's action view shows the refresh progress.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		}
		else {
			refreshProgressActive = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
		// show stale progress.
		refreshProgressActive = false;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener doNotShowListener,
										 DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener that tells them apart by the button id, while
		// dismissing with Back goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, doNotShowListener)
				.setNegativeButton(android.R.string.cancel, doNotShowListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// A status change redraws every row, since any row may show cache state.
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}

			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// A deletion is announced only when the uri belongs to this playlist.
						int trackIndex = playlist.indexOfUri(fromUri);
						if (trackIndex != -1) {
							Toast.makeText(Podcast19618.this,
									R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// Only loads of the two cache files this screen uses trigger a resync and redraw.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast19618_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast19618.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist, so another
			// playlist's playback leaves this screen untouched.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the seek bar and time text, defaulting to 0 when the
					// extra is absent.
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatPosition(seekPosition));
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					// Player errors are shown in the track title view and kept in statusText for
					// instance state.
					setStatusText(errorMsg);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist;
				// Evaluated before the playlist field is replaced, so it compares the service's
				// playlist with the old one; a service with no playlist also counts as a match.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				loadedPlaylist = Podcast19618_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// A loaded playlist is set to repeat OFF with the current play order, shares
					// the service's current track through setPlayableAudioState, is shown, and is
					// saved again to the JSON file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlayableAudioState(playlist);

					refreshAdapter();
					savePlaylistFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist loadedPlaylist;
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				loadedPlaylist = Podcast19618_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlayableAudioState(playlist);

					refreshAdapter();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// Refresh progress is hidden whether or not a playlist was delivered.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app578365.Podcast19618.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (message != null) {
					// The status extra holds an enum constant name; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						// Only an expansion error ends the refresh progress; other statuses are
						// ignored.
						case ERROR_EXPANDING: {
							hideRefreshAction();
						} break;
						default:
							break;
					}
				}
			}
		}

	}

	private void setStatusText(String statusMessage) {
		statusText = statusMessage;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusMessage);
		}
	}

	// hands a freshly loaded playlist to the service, keeping the service's current track and state
	private void setPlayableAudioState(Playlist freshPlaylist) {
		if (audioService != null && freshPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.ensureInitialized is called before the playlists are compared.
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist that differs from the fresh one and is not the same
					// playlist keeps playing untouched, and the fresh playlist is not handed over.
					if (!servicePlaylist.isSamePlaylist(freshPlaylist)) {
						return;
					}
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept if the fresh list has the same item there;
					// otherwise the current item is looked up, then matched by uri. For example,
					// with the service on index 3 and a new episode inserted at the top, the item
					// is found at index 4.
					if (newTrackIndex == -1
							|| !AudioItem.areSame(freshPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newTrackIndex = freshPlaylist.indexOf(currentItem);
							if (newTrackIndex == -1) {
								newTrackIndex = freshPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							newTrackIndex = -1;
						}
					}
					if (freshPlaylist.isValidIndex(newTrackIndex)) {
						freshPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The playback state is copied from the service only when the service already had
				// a playlist.
				freshPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(freshPlaylist);
			audioService.playerType = 2;
		}
	}

	private String statusText;

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, int position) {
		// -1 means no colour was found, so the previous toolbar colour is kept.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main provides the recycler, time_current, track_title and contentAdLayout views
		// that this activity looks up.
		setContentView(R.layout.audio_main);
	}

}
