package com.mivorio.dev430593.app578365;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev430593.app578365.AudioService.PlaybackState;
import com.mivorio.dev430593.app578365.CacheItem.CacheState;

import java.util.Date;

/**
 * Displays detailed information about a podcast episode and allows playback control.
 * The activity displays episode metadata (title, track number, date, description),
 * shows the current playback position with a seek bar and time labels, and offers action
 * buttons and menu items for play, pause, rewind, stop, cache management and sharing.
 *
 * The instance maintains references to:
 * - an audio service and cache service used for playback and caching,
 * - local broadcast receivers for playback, download and cache updates,
 * - the current playlist and selected track index,
 * - UI views (seek bar, labels, buttons, menu items).
 */
public class Podcast20744_Episode extends MivorioActivity {

	// Services and connection state
	private boolean serviceBound, serviceBindRequested;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only holds a reference to the service. If that reference has already been
			// cleared, the method returns without setting serviceBound, so serviceBound never
			// claims a service that is null.
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			if (audioService == null) return;
			serviceBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An absent or empty service playlist means nothing is queued, so this episode
				// list is installed. playerType 2 tags the service as driven by this screen;
				// AudioServiceReceiver checks that tag before acting on state broadcasts.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// When both lists are the same, the service's instance is kept. The current
					// index and state read here are then the ones the service itself updates.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist as ours, so use the service's instance.
						playlist = servicePlaylist;
					} else {
						// Different playlist: only replace it if it is not active.
						if (servicePlaylist.state != PlaybackState.Preparing
								&& servicePlaylist.state != PlaybackState.Playing
								&& servicePlaylist.state != PlaybackState.Paused) {
							// Opening this screen never interrupts another list that is preparing,
							// playing or paused; such a list stays loaded in the service.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Menu items such as goto current track depend on the service playlist now known,
				// so the options menu is rebuilt.
				supportInvalidateOptionsMenu();
				// The blinking time label marks paused playback. It starts only when the paused
				// service item is this screen's displayed track.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of its own, this screen adopts the service's playlist only
				// under three conditions: it is non-empty, the player type is 2, and its owner
				// matches this class, either by exact name or by containing classNameFragment. The
				// displayed track then follows the service's current index.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = Podcast20744_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.className)
							|| className.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	private boolean cacheBound, cacheBindRequested;
	private AudioCacheService audioCache;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cacheBound is set even when the reference is null, so onStart does not request a
			// second bind. onServiceDisconnected or onStop clears it again.
			audioCache = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheBound = true;
			if (audioCache != null) {
				// The shared cache file is switched to first and this podcast's file preloaded
				// after it. onStart repeats the same pair when the cache is already bound.
				audioCache.switchFile("audio_cache.dat");
				audioCache.preloadFile("Podcast20744_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateStatus(audioItem.uri);
						// Stored progress is restored only when the service is not already on this
						// track. Otherwise the saved position would replace the live one shown by
						// updateSeekBar.
						boolean resume = true;
						if (audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex) {
							resume = false;
						}
						if (resume) {
							restoreProgress(audioItem.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};
	private AudioCacheServiceReceiver audioCacheReceiver;

	// Controllers
	private MenuItem refreshMenuItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	/**
	 * Decides whether the next blink tick shows the current-time label. It is flipped after each
	 * tick, so the label alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible;
	private final Handler handler = new Handler();
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(
						(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second. It re-posts itself only while isPlaying(), so a pause or
	 * stop ends the loop. A position of 0 or less is shown as 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying()
					|| audioService.isPaused())) {
				// The slider moves only when the service is on this screen's playlist and track.
				// While another track plays, the loop keeps running without touching the views.
				if ((playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& (audioService.trackIndex == trackIndex))) {
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtils.formatDurationMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean showShareOption = true;

	// Track Details
	private Playlist playlist;
	/**
	 * Index of the displayed episode in playlist; -1 means no episode is shown yet. It is saved
	 * under "Track" and decides which URI getCurrentFile returns.
	 */
	private int trackIndex = -1;

	// Views
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private int tintColor = -536870913;
	private int toolbarColor;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private static MivorioActivity.NavigationChecker parentCheck = new MivorioActivity.NavigationChecker();

	// Configuration Settings
	private PlayerType playMode = PlayerType.STREAM;
	private static boolean allowDownload;

	int analyticsId = -1;

	private PlayClickListener playClickListener = new PlayClickListener();
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playEpisode(playMode);
			// Tracking for Analytics...
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20744");
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Looks the view up lazily, because onStop clears the field and the view must be found again
	 * afterwards.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The service is started before it is bound, so it keeps running after onStop unbinds. If a
	 * binding already exists, only the seek bar is refreshed.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			// The request flag stops onStart from issuing a second bindService while this one is
			// still connecting.
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Reacts to cache service broadcasts. Apart from LOADED, every branch compares the broadcast
	 * URI with getCurrentFile(), so events for other episodes are ignored. Null or empty URIs
	 * never match.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// Only the two cache files used by this screen trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast20744_cache.dat"))) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						hideProgress();
						updateDownloadMenu();
						setStatusText(CacheState.DOWNLOADED);
						if (audioCache != null && playlist != null) {
							// -1 means the service is not on this episode, and then only the state
							// is stored. Otherwise the service's current position is stored along
							// with the state.
							int progress = -1;
							if (isPlayingCurrentTrack()) {
								progress = audioService.getPosition();
							}
							CacheState cacheState = CacheState.DOWNLOADED;
							if (progress != -1) {
								audioCache.setStatusProgress(fileUri, progress, cacheState);
							} else {
								audioCache.setStatus(fileUri, cacheState);
							}
						}
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// Restore the regular status text after a while.
						if (handler != null) {
							// After 4500 ms the status is recomputed from the state at that
							// moment, not from the state at deletion. Playing or paused takes
							// precedence; otherwise the cache status of whatever file is current
							// then is shown.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheState.PAUSED);
										} else if (audioCache != null) {
											setStatusText(audioCache.getStatus(getCurrentFile()));
										}
									} else if (audioCache != null) {
										setStatusText(audioCache.getStatus(getCurrentFile()));
									}
									updateDownloadMenu();
								}
							}, 4500);
						}
						Toast.makeText(Podcast20744_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						setStatusText(CacheState.CANCELLED);
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						String message = intent.getStringExtra(
								"com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheState.ERROR);
						}
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries its file under the FILE extra, not under FROM_URI like the
				// other cache broadcasts.
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						String currentStatus = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
						if (currentStatus != null) {
							// valueOf throws IllegalArgumentException for a name that is not a
							// CacheState constant, so the sender must use exact enum names.
							CacheState cacheState = CacheState.valueOf(currentStatus);
							setStatusText(cacheState);
							updateDownloadMenu();
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				// All of these must hold: the broadcast comes from player type 2, the playlist's
				// current index is the displayed track, and the broadcast item is that playlist
				// item. Anything else resets the controls in the else branch.
				if (type == 2
						&& playlist != null
						&& audioItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant; valueOf
					// throws on an unknown name and on null.
					PlaybackState state = PlaybackState.valueOf(s);
					// Toggle the controls based on the state.
					updateControls(state == PlaybackState.Playing);
					CacheState cacheState = null;
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						// For playing and stopped, a state the cache knows for the file (for
						// example DOWNLOADED) is shown. The given default is used only when the
						// cache reports NONE.
						cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						// Paused is shown as is, whatever the cache holds for the file.
						cacheState = CacheState.PAUSED;
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						// The buffering text is written directly and cacheState stays null, so
						// nothing below overwrites it. It appears only for remote items that are
						// not yet cached.
						if (playlist != null) {
							AudioItem ai = playlist.getItem(trackIndex);
							if (ai != null && ai.isRemote() && !(audioCache != null
									&& audioCache.isCached(ai.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					if (cacheState != null) {
						setStatusText(cacheState);
					}
					if (state == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// The state change belongs to another track.
					resetSeekBar();
					updateControls(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				// Position updates are matched by file URI, not by track index.
				if (isCurrentFile(s)) {
					int pos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtils.formatDurationMillis(pos));
					}
					if (audioCache != null) {
						// Every reported position is written to the cache, so reopening the
						// episode later starts from it.
						audioCache.setProgress(s, pos);
					}
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing metadata is not shown; the episode details come from the feed.
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field, which is reached through the outer instance.
				// showTrack changes the field only if the index has an item.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast20744_Episode.this.trackIndex && isCurrentPlaylistLoaded()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound; without a service the status keeps its last
				// text.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
						// A total of 0 means the size is unknown. Only the received byte count is
						// shown, and the progress bar is left untouched.
						if (total > 0) {
							setStatusMessage(FormatUtils.formatByteProgress(context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							int prog = FormatUtils.toIntChecked(progress);
							int tot = FormatUtils.toIntChecked(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(tot);
								downloadProgress.setProgress(prog);
								// The bar hides once progress reaches the total. For example,
								// 5,000,000 of 10,000,000 bytes shows it half full, and 10,000,000
								// of 10,000,000 hides it.
								downloadProgress.setVisibility((prog < tot ? View.VISIBLE : View.GONE));
							}
						} else {
							setStatusMessage(FormatUtils.formatBytes(context, progress,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						setStatusText(CacheState.CANCELLED);
						hideProgress();
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheState.ERROR);
						}
						hideProgress();
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Initializes the activity state.
	 * This method sets up the toolbar title, inflates and configures the media control views,
	 * wires playback button listeners, initializes the analytics identifier, restores previous
	 * track index if available, handles an optional track index passed through the intent,
	 * loads additional UI (such as ads) and configures audio stream behavior.
	 *
	 * @param savedInstanceState previously saved state containing the Track index, may be null
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Provide access to the Local Broadcast Manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title.
		setToolbarTitle(R.string.Podcast20744_activity_title);
		
		// Inflate the media control stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID keeps the id declared inside the inflated layout instead of replacing it with
			// the stub's id.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Set up the player controls.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the button row all open the same context menu on long press.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		} 
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Set up the analytics tracking.
		if (analyticsId == -1) {
			// Looked up only once; -1 means not found yet.
			analyticsId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast20744");
		}
        if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
        	if (intent != null) {
            	int idx = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast20744_PlaylistManager.getCurrentPlaylist();
            	showTrack(idx);
        	}
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
		// Volume keys control the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTint for the theme-derived color until the toolbar swatch supplies one.
		applyTint(-1);
	}

	/**
	 * Populates the provided context menu with actions appropriate for
	 * the current track's state (play, pause, stop, seek, download, cache management).
	 *
	 * @param menu the context menu to populate
	 * @param v the view that triggered the context menu
	 * @param menuInfo additional information about the context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		// Show a context menu depending on the current state.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// While the cache is unbound or there is no playlist, the menu has only its header.
		if (audioCache != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Remote items not yet cached get download, cancel and stream options; local or cached
			// items get plain play instead.
			if (audioItem != null && audioItem.isRemote() && !audioCache.isCached(getCurrentFile())) {
				if (allowDownload && canStartDownload(getCurrentFile())) {
					addMenuItemIfMissing(menu, GROUP_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, GROUP_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItemIfMissing(menu, GROUP_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				CacheState cacheState = getCacheState(getCurrentFile());
				// Streaming is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = (cacheState != CacheState.STREAMING
						&& cacheState != CacheState.DOWNLOADING
						&& cacheState != CacheState.DOWNLOADED
						&& cacheState != CacheState.PLAYING
						&& cacheState != CacheState.PAUSED);
				if (canStream) {
					addMenuItemIfMissing(menu, GROUP_PLAY_STREAMING, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack() is true only with a bound service, so audioService is
				// non-null wherever it is dereferenced after it.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, GROUP_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, GROUP_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Not downloadable or already cached.
				if (audioService != null) {
					// Select the appropriate type of play option.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, GROUP_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, GROUP_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, GROUP_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// Here audioService is null, so isPlayingCurrentTrack() is false and the
					// right-hand side is never evaluated; play is always offered.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, GROUP_PLAY, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind is offered only when the slider is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, GROUP_SEEK_TO_START, R.string.audio_context_menu_rewind);
			}
			// audioCache is non-null here, as checked on entry to this block.
			if (audioCache.isCached(getCurrentFile())) {
				addMenuItemIfMissing(menu, GROUP_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	/**
	 * These are the item ids added to the context menu and matched in onContextItemSelected, so
	 * they must stay distinct.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_ONLY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_STREAMING = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_SEEK_TO_START = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Adds an item once per id. The constant is used as the item id, and the group and order are
	 * NONE.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
		}
	}

	/**
		 * Called when the options menu is first created.
		 * This method inflates the menu resource and keeps references to
		 * the items whose visibility changes at runtime.
		 *
		 * @param menu The options menu in which you place your items.
		 * @return You must return true for the menu to be displayed;
		 * if you return false it will not be shown.
		 *
		 * @see #onPrepareOptionsMenu
		 * @see #onOptionsItemSelected
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the options menu from XML

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.podcast_episode_options_menu, menu);
			
			// References are kept so visibility can change later without inflating the menu again.
			// Any of them is null if the menu resource lacks that id.
			refreshMenuItem = menu.findItem(R.id.goto_current_track);
			downloadItem = menu.findItem(R.id.download);
			cancelDownloadItem = menu.findItem(R.id.cancel_download);
			deleteItem = menu.findItem(R.id.delete);

			if (showShareOption) {
				// Get the share menu item.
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

			return super.onCreateOptionsMenu(inflater, menu, true);
		}

	/**
	 * Prepares the options menu contents before it is displayed.
	 * This method updates item visibility based on the current playlist,
	 * player state, cache state and allowDownload preference.
	 *
	 * @param menu The options menu, as last shown or a
	 *            modified version of it that you are updating.
	 * @return You must return true for the menu to be displayed;
	 *    if you return false it will not be shown.
	 *
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (refreshMenuItem != null) {
			// Only show goto current track when the current playlist
			// is loaded and the current track is not the currently
			// displayed track.
			if (playlist != null
					&& audioService != null) {
				// Goto current track is shown only when the service holds this playlist, that list
				// has a current track (not -1) and it differs from the displayed one.
				boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				refreshMenuItem.setVisible(loaded && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				refreshMenuItem.setVisible(false);
			}
		}
		// Download items are shown only when downloads are allowed, the cache is bound and a
		// playlist exists; otherwise all three are hidden.
		if (allowDownload && audioCache != null && playlist != null) {
			String fileUri = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownload = (audioItem != null && audioItem.isRemote()
					&& !audioCache.isCached(fileUri));
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canStartDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(canDownload && audioCache.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This hook is called whenever an item in the options menu selected.
	 *
	 * @param item The menu item that was selected.
	 *
	 * @return Return false to allow normal menu processing to proceed,
	 *         true to consume it here.
	 *
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.stop:
				// Only if the playlist of the current track is currently loaded.
				if (isCurrentPlaylistLoaded()) {
					// Stop is sent as a service action and only when the service holds this
					// playlist, so playback of another list is not stopped from here.
					startService(new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				}
				return true;
			case R.id.rewind:
				if (isCurrentPlaylistLoaded()) {
					// Rewind acts on the service's current item and resets its stored progress
					// too. The slider is reset only when that item is the one displayed.
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCache.setProgress(audioItem.uri, 0);
						}
					}
					// Update seekbar slider position
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.delete:
				if (audioCache != null) {
					// Without a bound cache, the delete is sent to the cache service as an intent
					// carrying the URI.
					audioCache.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.download:
				if (audioCache != null) {
					// The fallback intent passes AUTOPLAY false, matching the second argument
					// here.
					audioCache.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.share: {
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String songName = audioItem.title;
						String artistName = audioItem.artist;
						String albumName = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = (artistName != null && artistName.length() > 0);
						boolean hasAlbum = (albumName != null && albumName.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						// For example, title "Ep 5" with artist "Ann", album "Live" and a
						// parseable date gives "Ep 5 (Ann, Live, <date>) <uri>"; with only the
						// album it gives "Ep 5 (Live) <uri>". A date that does not parse is left
						// out.
						if (hasArtist || hasAlbum || hasDate) {
							songName = songName + " (";
							if (hasArtist) {
								songName = songName + artistName;
								if (hasAlbum) {
									songName = songName + ", " + albumName;
								}
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										songName = songName + ", "
												+ DateUtils.formatDateTime(this, d.getTime(), 524304);
									}
								}
							} else if (hasAlbum) {
								songName = songName + albumName;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										songName = songName + ", "
												+ DateUtils.formatDateTime(this, d.getTime(), 524304);
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									songName = songName + DateUtils.formatDateTime(this, d.getTime(), 524304);
								}
							}
							songName += ")";
						}
						shareText = songName + " " + audioItem.uri;
					}
					title = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string resource.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves UI state into the provided bundle before the activity is destroyed.
	 * The current track index is stored under the key "Track" to allow restoring
	 * the playlist view position after configuration changes.
	 *
	 * @param outState bundle used to save instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores -1 when no episode is shown.
		outState.putInt("Track", trackIndex);
	}

    /**
     * Responds to the activity becoming visible.
     * This method ensures the playlist and current track are loaded, configures
     * the default play mode and registers broadcast receivers used for UI updates.
     * If the audio service or cache service are not yet bound, they are requested
     * to bind so playback and caching actions may be controlled from this activity.
     */
	@Override
	public void onStart() {
		super.onStart();
		
		// The playlist manager is asked only when no playlist is held, so one set by onNewIntent
		// or adopted from the service is kept.
		if (playlist == null) {
			playlist = Podcast20744_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track already shown, restored or set earlier in this instance, takes precedence
			// over the intent's TRACK_INDEX. A TRACK_INDEX of -1 leaves nothing displayed.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
    			// Read the track index
    			Intent intent = getIntent();
    			if (intent != null) {
        			int pos = intent.getIntExtra("TRACK_INDEX", -1);
        			if (pos != -1) {
        				showTrack(pos);
        			}
    			}
			}
		}
		// Get the default play mode setting.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// If the audio service is not yet bound, we bind it now.
		if (!serviceBound && !serviceBindRequested) {
			// Only bound here; playEpisode starts the service through startAndBindAudio, so
			// playback can outlive the binding.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// If the audio cache service is not yet bound, we bind it now.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCache != null) {
			// When already bound, the same file switch as in onServiceConnected is repeated.
			audioCache.switchFile("audio_cache.dat");
			audioCache.preloadFile("Podcast20744_cache.dat");
		}
		// Register the broadcast receivers.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}
		// If the service is not bound yet this does nothing, and onServiceConnected calls it
		// again.
		updateSeekBar();
	}

    /**
     * Cleans up resources and service bindings when the activity is no longer visible.
     * This method requests the audio cache save, unbinds any bound services and unregisters
     * broadcast receivers to avoid leaks when the activity is stopping.
     */
	@Override
    public void onStop() {
        super.onStop();
        // Saving is requested before audioCache is cleared below, so it receives the bound
        // instance, or null when unbound.
        AudioCacheService.requestSave(this, audioCache);
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// View references are dropped and looked up again by the lazy getters.
		statusText = null;
		seekBar = null;
    }

	/**
	 * Commences audio playback for the current track with the given play mode.
	 * Local items are played directly; cached remote items are played from the cache;
	 * otherwise the item is either streamed or downloaded, depending on the mode.
	 *
	 * @param mode the play mode to use for playback
	 */
	private void playEpisode(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
				// the right list. playerType 2 lets the receivers recognise the resulting
				// broadcasts.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					// Playback starts from the slider position in ms. The same value is stored as
					// the item's cache progress.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
					if (audioCache != null) {
						audioCache.setProgress(audioItem.uri, seekTo);
					}
					setStatusText(CacheState.PLAYING);

					// Start the service and bind to it if not bound yet.
					startAndBindAudio(intent);
				} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
					if (audioCache != null) {
						if (audioCache.isCached(audioItem.uri)) {
							// A local file exists.
							Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
							audioCache.setProgress(audioItem.uri, seekTo);
							// STREAMING is shown when the service is already streaming this same
							// file, so the label does not claim local playback.
							if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								setStatusText(CacheState.STREAMING);
							} else {
								setStatusText(CacheState.PLAYING);
							}
							// Start the service and bind to it if not bound yet.
							startAndBindAudio(intent);
						} else {
							// No local file.
							if (mode == PlayerType.STREAM) {
								// Stream from remote URL
								Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
								audioCache.setProgress(audioItem.uri, seekTo);
								// PLAYING is shown when the service is already playing this file
								// from a local copy; otherwise the label reads STREAMING.
								if (audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile()) {
									setStatusText(CacheState.PLAYING);
								} else {
									setStatusText(CacheState.STREAMING);
								}
								startAndBindAudio(intent);
							} else {
								// Download to device via the audio cache.
								boolean canStart = canStartDownload(audioItem.uri);
								if (canStart) {
									String url = audioItem.uri;
									if (url != null && url.length() > 0) {
										if (NetworkPolicy.isExternalStorageAvailable()) {
											audioCache.setProgress(audioItem.uri, getSeekPosition());
											boolean downloading = audioCache.download(url, true);
											if (!downloading) {
												Toast.makeText(this, R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// Remote playback needs the cache service to choose between the cached
						// file, a stream and a download, so without it only a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Pauses the audio playback if it is currently necessary.
	 * If the current track is playing, this method marks the cache status as paused
	 * and sends an intent to the audio service to pause playback.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean playing = (audioService.trackIndex == trackIndex);
			if (loaded && playing) {
				if (audioCache != null) {
					// The cache state is set to PAUSED before the pause intent is sent to the
					// service.
					audioCache.setStatus(getCurrentFile(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Returns the current playback position reported by the seek bar.
	 *
	 * @return the current position in milliseconds, or 0 if the seek bar is not available
	 */
	private int getSeekPosition() {
		// Position in ms, the unit of the slider maximum.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Shows a human-readable description of the given cache state in the status view.
	 * Suppressed for 'stopped' and 'ready' states, which are rendered as empty text.
	 *
	 * @param newStatus the cache state to display
	 */
	private void setStatusText(CacheState newStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// CacheState.STOPPED and CacheState.READY are suppressed.
			if (newStatus == CacheState.STOPPED
					|| newStatus == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(newStatus.getLabel(this));
			}
		}
	}


	/**
	 * Shows the cache status of the given file in the status view.
	 */
	private void updateStatus(String fileUri) {
		if (audioCache != null) {
			CacheState cacheState = audioCache.getStatus(fileUri);
			setStatusText(cacheState);
		}
	}

	/**
	 * Hides the download progress view.
	 */
	private void hideProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}


	/**
	 * Moves the seek bar and the current time label to the playback position
	 * stored in the cache for the given file, if any.
	 */
	private void restoreProgress(String fileUri) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(fileUri);
			// A stored progress of 0 or less leaves the slider where it is.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatDurationMillis(progress));
				}
			}
		}
	}

	/**
	 * Displays a status message with the given message.
	 *
	 * @param message the text to show in the status TextView
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

    /**
     * Display the current track.
     *
	 * @param position The position of the episode on the playlist.
     */
	private void showTrack(int position) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				// trackIndex changes only when the position has an item, so an invalid position
				// leaves the current display as it is.
				trackIndex = position;
				String title = audioItem.title;
				String description = audioItem.description;
				String releasedText = audioItem.date;
				String dateText = "";
				if (releasedText != null && releasedText.length() > 0) {
					Date d = DateParser.parse(releasedText);
					Date now = new Date();
					if (d != null) {
						// The date is shown relative to now with minute resolution. A date that
						// does not parse is shown as the raw string from the item.
						dateText = DateUtils.getRelativeTimeSpanString(d.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								327680).toString();
					} else {
						dateText = audioItem.date;
					}
				}
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown one-based: index 2 in a 10-item playlist reads "3 of 10".
					String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				// A null description shows no_description, while an empty one stays empty.
				if (description == null) {
					description = getString(R.string.no_description);
				}
				if (textView != null) {
					textView.setText(description);
				}
				TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
				View divider = findViewById(R.id.artist_line);
				TextView artist = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(artistName);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				updateStatus(audioItem.uri);
				CacheState cacheState = getCacheState(audioItem.uri);
				// The progress bar is hidden unless this episode is downloading, so a bar left
				// over from another episode does not stay on screen.
				if (cacheState != CacheState.DOWNLOADING) {
					hideProgress();
				}
				// duration is in seconds while the slider works in ms, so 1800 s gives a maximum
				// of 1,800,000. With a duration of 0, the previous maximum and total label stay.
				if (audioItem.duration > 0) {
					setTotalTime(FormatUtils.formatDuration(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				restoreProgress(audioItem.uri);
				// Menu visibility, player state and analytics are refreshed for the newly shown
				// episode.
				updateGotoTrackItem();
				updateDownloadMenu();
				refreshState();
				// Tracking for Analytics...
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Checks whether the given file is currently downloading.
	 *
	 * @param fileUri URI of the file to check
	 * @return true if the file is downloading; false otherwise
	 */
	private boolean isDownloading(String fileUri) {
		boolean downloading = false;
		if (audioCache != null) {
			downloading = (audioCache.getStatus(fileUri) == CacheState.DOWNLOADING);
		}
		return downloading;
	}

	/**
	 * Checks whether the given file is queued or currently downloading.
	 *
	 * @param fileUri the file identifier to check
	 * @return true if the file is queued or downloading, false otherwise
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		boolean queuedOrDownloading = false;
		if (audioCache != null) {
			CacheState state = audioCache.getStatus(fileUri);
			queuedOrDownloading = (state == CacheState.QUEUED
					|| state == CacheState.DOWNLOADING);
		}
		return queuedOrDownloading;
	}

	/**
	 * Returns the cache state of the given file, or NONE if the cache service is not available.
	 *
	 * @return cache state for the given file URI
	 */
	private CacheState getCacheState(String fileUri) {
		if (audioCache != null) {
			return audioCache.getStatus(fileUri);
		}
		return CacheState.NONE;
	}

	/**
	 * Returns the cache state of the given file; if it is unknown (NONE) or the cache
	 * service is not available, the supplied default state is returned instead.
	 *
	 * @param fileUri the file identifier to check
	 * @param defaultState the state to return when the cache has no state for the file
	 * @return the appropriate CacheState for the file
	 */
	private CacheState resolveCacheState(String fileUri, CacheState defaultState) {
		CacheState cacheState = audioCache != null
				? audioCache.getStatus(fileUri) : CacheState.NONE;
		// For example, a file the cache knows nothing about, asked with default STOPPED, yields
		// STOPPED; a DOWNLOADED file yields DOWNLOADED whatever the default.
		if (cacheState == CacheState.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}

	/**
	 * Determines whether the specified file can start a download based on the cache state.
	 *
	 * @return true if downloading can be started, false otherwise
	 */
	private boolean canStartDownload(String fileUri) {
		if (audioCache == null) {
			return false;
		}
		CacheState cacheState = audioCache.getStatus(fileUri);
		// Blocked while queued, downloading, downloaded or playing; any other state, NONE
		// included, allows a download.
		return !(cacheState == CacheState.QUEUED
				|| cacheState == CacheState.DOWNLOADING
				|| cacheState == CacheState.DOWNLOADED
				|| cacheState == CacheState.PLAYING);
	}

	/**
	 * Retrieves the file identifier of the current audio item.
	 * Returns the URI stored in the current playlist audio item at the current
	 * track index, or an empty string when no current file is available.
	 *
	 * @return the file identifier of the current audio item
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		// Never returns null, so callers can call equals on the result directly.
		return "";
	}

	private boolean isCurrentFile(String fileUri) {
		// An empty or null URI never counts as the current file.
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
	}

	/**
	 * A true result implies audioService is non-null, and callers rely on that before
	 * dereferencing it.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex);
	}

	private boolean isCurrentPlaylistLoaded() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Synchronizes the "Goto Current Track" action's visibility when the active
	 * audio playlist changes (for example on playback state updates).
	 *
	 * This checks that there is an audio service, a track index and the current
	 * playlist loaded; if those conditions are met the action is enabled,
	 * otherwise it is hidden. If the menu item existed and its visibility was
	 * updated, the options menu is invalidated so the UI reflects the change.
	 */
	private void updateGotoTrackItem() {
		if (refreshMenuItem != null) {
			boolean currentVisibility = refreshMenuItem.isVisible();
			boolean newVisibility = (audioService != null
					&& trackIndex != -1
					&& isCurrentPlaylistLoaded()
					&& !isCurrentTrack());
			// The menu is invalidated only on an actual change, so repeated state broadcasts do
			// not rebuild it each time.
			if (currentVisibility != newVisibility) {
				refreshMenuItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack() {
		return (playlist != null && (playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * Sets the total time display text.
	 *
	 * @param formattedDuration A string containing the formatted duration of the full track.
	 */
	private void setTotalTime(String formattedDuration) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(formattedDuration);
		}
	}

	/**
	 * Updates the visibility of the download options-menu items when the audio cache
	 * or current playlist state changes.
	 * If audio caching or the playlist is unavailable, all download-related items
	 * (DOWNLOAD, CANCEL DOWNLOAD, DELETE) are hidden; otherwise item visibility is
	 * adjusted based on whether the current track can be downloaded, is being downloaded,
	 * or is already cached.
	 */
	private void updateDownloadMenu() {
		if (audioCache != null && playlist != null) {
			boolean redraw = false;
			String fileUri = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Only remote items that are not cached yet can be downloaded.
			boolean canDownload = (audioItem != null && audioItem.isRemote()
					&& !audioCache.isCached(fileUri));
			if (downloadItem != null) {
				boolean currentVisibility = downloadItem.isVisible();
				boolean newVisibility = (canDownload && canStartDownload(fileUri));
				if (currentVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					redraw = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = (canDownload && isDownloading(fileUri));
				if (currentVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					redraw = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisibility = deleteItem.isVisible();
				boolean newVisibility = (canDownload && audioCache.isCached(getCurrentFile()));
				if (currentVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					redraw = true;
				}
			}
			// Invalidated only when some visibility actually changed.
			if (redraw) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Hide the download menu item
			boolean redraw = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				redraw = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				redraw = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				redraw = true;
				deleteItem.setVisible(false);
			}
			if (redraw) {
				supportInvalidateOptionsMenu();
			}
		}
	}

    /**
    * Sets the current time display text.
    *
    * @param formattedDuration A string containing the formatted duration of the current time.
    */
	private void setCurrentTime(String formattedDuration) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(formattedDuration);
		}
	}

	/**
	 * Refreshes the UI state from the audio service.
	 * Updates the play/pause controls, the seek bar, the blinking of the current time
	 * and the status text according to the current player state, and shows the
	 * buffering text when preparing.
	 */
	private void refreshState() {
		if (audioService != null) {
			updateControls(audioService.isPlaying());
			PlaybackState playState = audioService.getPlaybackState();
			CacheState cacheState = null;
			if (playState == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				String fileUri = getCurrentFile();
				// If the cache has no state for the file (NONE), PLAYING is shown.
				cacheState = resolveCacheState(fileUri, CacheState.PLAYING);
			} else if (playState == PlaybackState.Paused) {
				startBlinking();
				cacheState = CacheState.PAUSED;
			} else if (playState == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				String fileUri = getCurrentFile();
				cacheState = resolveCacheState(fileUri, CacheState.STOPPED);
			} else if (playState == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !(audioCache != null
							&& audioCache.isCached(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
				// Returns early so the buffering message is not replaced by a cache state below.
				return;
			}
			if (cacheState != null) {
				setStatusText(cacheState);
			}
		}
	}

	/**
	 * Updates the visibility of the play/pause buttons and click listeners for the
	 * player controls.
	 *
	 * @param playing true if audio is currently playing (shows pause button and
	 *                attaches the pause click listener); false otherwise (shows play
	 *                button and attaches the play click listener)
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The whole button row toggles too: tapping it pauses while playing and plays
			// otherwise.
			buttonsView.setOnClickListener(playing
					? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Updates the seek bar and current/total time display based on the audio service state.
	 * If playback for the current track is active, shows the playback position and total duration;
	 * otherwise shows the position stored in the cache.
	 * Sets up a listener so manual seeks update playback and cache state.
	 * Also refreshes the controls to reflect the current playback state.
	 */
	private void updateSeekBar() {
		// Always looked up anew, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = ((playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean sameIndex = (audioService.trackIndex == trackIndex);
			if (audioService.isPrepared()
					&& samePlaylist && sameIndex) {
				// The slider maximum comes from the service duration in ms. The cache-based branch
				// keeps the maximum set by showTrack.
				seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                	seekBar.setProgress(pos);
                	setCurrentTime(FormatUtils.formatDurationMillis(pos));
                } else {
                	seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }
                int dur = audioService.getDuration();
                String durFormatted = null;
                if (dur > 0) {
                	durFormatted = FormatUtils.formatDurationMillis(dur);
                } else {
                	durFormatted = "0:00";
                }
                setTotalTime(durFormatted);
                if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
            } else {
            	AudioItem audioItem = (playlist != null ? playlist.getItem(trackIndex) : null);
            	if (audioCache != null && audioItem != null) {
					// Start at the position stored in the cache.
            		int pos = audioCache.getProgress(audioItem.uri);
            		
	            	if (pos > 0) {
	            		seekBar.setProgress(pos);
	            		setCurrentTime(FormatUtils.formatDurationMillis(pos));
	            	} else {
	            		seekBar.setProgress(0);
	            		setCurrentTime("0:00");
	            	}
            	} else {
            		// Without a bound cache or an item, the slider goes to 0 and the time label
            		// keeps its text.
            		seekBar.setProgress(0);
            	}
            }
			// Seek when the user moves the slider.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    		@Override
	    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    			if (fromUser && audioService != null) {
	    				if ((playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (audioService.trackIndex == trackIndex)) {
	    					// The service seeks only when it is on this track. For other tracks
	    					// the new position is just stored in the cache, and playEpisode later
	    					// starts from the slider position.
	    					audioService.seekTo(progress);
	    				}
	    				setCurrentTime(FormatUtils.formatDurationMillis(progress));
	    				if (audioCache != null) {
	    					audioCache.setProgress(getCurrentFile(), progress);
	    				}
	    			}
	    		}

	    		@Override
	    		public void onStartTrackingTouch(SeekBar seekBar) {
	    			// ignored
	    		}

	    		@Override
	    		public void onStopTrackingTouch(SeekBar seekBar) {
					// ignored
	    		}
	        });
            // Pause is shown only when the service is playing this very track of this playlist.
            boolean playing2 = (audioService.isPlaying() && samePlaylist && sameIndex);
            updateControls(playing2);
		}
	}

	/**
	 * Stops the blinking of the current time label and leaves it visible.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentText != null) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time label, used while paused.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast20744_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				// A null playlist from the manager keeps the current one, and an index of -1
				// leaves the displayed track unchanged.
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent = null;
		switch (item.getItemId()) {
			case GROUP_PLAY:
			case GROUP_PLAY_STREAMING:
				// Plain play uses the play mode from the preferences, while stream always streams.
				// Both, like download-and-play, break to the analytics call at the end; the other
				// actions return without tracking.
				playEpisode((item.getItemId() == GROUP_PLAY
						? playMode : PlayerType.STREAM));
				break;
			case GROUP_PAUSE:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case GROUP_STOP:
				// Only if the playlist of the current track is currently loaded.
				if (isCurrentPlaylistLoaded()) {
					intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case GROUP_SEEK_TO_START:
				if (isCurrentPlaylistLoaded()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCache.setProgress(audioItem.uri, 0);
						}
					}
					// Update seekbar slider position
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case GROUP_DELETE:
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist == null) {
					return true;
				}
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) {
					return true;
				}
				// A fresh request code keeps each play PendingIntent separate instead of matching
				// an earlier one with the same code.
				int requestCode = RequestCodes.next();
				PendingIntent playIntent = Podcast20744.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
				if (audioCache != null) {
					// Without a bound cache, the fallback intent carries the same autoplay flag
					// and PendingIntent.
					audioCache.downloadFile(getCurrentFile(), false, true, playIntent);
				} else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
					startService(intent);
				}
				break;
			}
			case GROUP_DOWNLOAD_ONLY:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case GROUP_CANCEL_DOWNLOAD:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast20744");
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 is also the int value of opaque white. A white swatch therefore leaves the
		// backgrounds unchanged, and a white text color falls back to the theme color in
		// applyTint.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(textColor);
	}

	/**
	 * Tints the player controls and labels. A value of -1 uses the color
	 * derived from the toolbar theme.
	 */
	private void applyTint(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// A themeId of 0 means the attribute did not resolve, and tintColor keeps its previous
			// value.
			if (themeId != 0) {
				tintColor = ThemeUtils.getToolbarTextColor(this, themeId);
			}
		} else {
			tintColor = textColor;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Set the activity content from a layout resource.  The resource will be
	 * inflated, adding all top-level views to the activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20744_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable() {
		return parentCheck.isReachable(this, "material");
	}

}
