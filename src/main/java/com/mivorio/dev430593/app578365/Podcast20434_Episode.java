/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. onStart binds to a playback service and a cache service
 * and registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. The playlist comes from Podcast20434_PlaylistManager or is taken over
 * from the playback service, and trackIndex selects the item on screen. showTrack fills the views
 * and then aligns buttons, seek bar, status text and menu items with the services' state. Most
 * event handlers compare the event's file with getCurrentFile, so only events for the episode on
 * screen change the views.
 */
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

import com.mivorio.dev430593.app578365.CacheItem.CacheState;

import java.util.Date;

/**
 * Overrides several MivorioActivity hooks near the end of the class: toolbar colour, analytics
 * title, parent navigation, layout and toolbar switch. All service references and views below are
 * per-instance state and are reset in onStop.
 */
public class Podcast20434_Episode extends com.mivorio.dev430593.app578365.MivorioActivity {
	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * onContextItemSelected switches on these ids; any other id goes to the superclass handler.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Looks the seek bar up once and caches it in the field. onStop clears the field, so the first
	 * call after a restart looks it up again. Callers test this method for null and then use the
	 * field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev430593.app578365.R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Prefers the cache service's state over the playback-derived default. NONE and an unbound
	 * cache service both mean no cache information, so the default is used. Example: a stream that
	 * was never cached gives NONE, so PLAYING is shown; an episode that is still downloading shows
	 * DOWNLOADING instead.
	 */
	private CacheState getCacheStateOrDefault(String filename, CacheState defaultState) {
		CacheState state = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheState.NONE;
		if (state != CacheState.NONE) {
			return state;
		} else {
			return defaultState;
		}
	}

	private void applyToolbarColor(int color) {
		// -1 means no colour was supplied, so one is derived from the theme's toolbar attribute.
		// If that attribute resolves to 0, toolbarIconColor keeps its previous value, which starts
		// as the field initializer.
		if (color == -1) {
			color = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (color != 0) {
				color = ThemeUtils.getToolbarTextColor(this, color);
				toolbarIconColor = color;
			}
		} else {
			toolbarIconColor = color;
		}

		// SRC_IN keeps each icon's shape and alpha but replaces its colours with toolbarIconColor.
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

		// Any view missing from the inflated layout is skipped, so the method works with control
		// layouts that lack some of these ids.
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(toolbarIconColor, mode);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(toolbarIconColor, mode);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * startService runs before binding so the service keeps running after this activity unbinds in
	 * onStop. If a bind is already in place, onServiceConnected will not fire again, so the seek
	 * bar is refreshed directly.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);

		if (!audioServiceBound) {
			// Marks the bind as pending, so onStart does not bind a second time and onStop still
			// unbinds if the connection has not arrived yet.
			audioServiceBinding = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an item only if the menu does not already contain that id, so repeated calls never
	 * create duplicates. Items go into group 0 with order 0, and resourceId is the title string.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int resourceId) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(0, id, 0, resourceId);
		}
	}

	/**
	 * Receives playback broadcasts from the audio service through LocalBroadcastManager. It runs
	 * on the main thread, so it can update views directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold the exact name of an AudioService.PlaybackState
				// constant, because every branch below parses it with valueOf.
				String stateName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

				// The full state handling applies only when the service uses player type 2, the
				// playlist's current index is the track on screen, and the broadcast item is the
				// same as the playlist's current item. Any other state change resets the seek bar,
				// shows the play button and starts the blinking time text.
				if (playerType == 2 && playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem())) {
					// The pause button is shown only in Playing. Paused, Stopped and Preparing all
					// show the play button.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						setPlaybackButtons(true);
					} else {
						setPlaybackButtons(false);
					}

					CacheState cacheState;

					// Each state picks the status label. Playing refreshes the seek bar and
					// prefers the cache state. Paused stops the blinking and shows PAUSED. Stopped
					// resets the position to 0:00 and prefers the cache state over STOPPED.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						cacheState = getCacheStateOrDefault(getCurrentFile(), CacheState.PLAYING);
						showCacheStatus(cacheState);
					} else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Paused) {
						stopBlinking();
						cacheState = CacheState.PAUSED;
						showCacheStatus(cacheState);
					} else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						cacheState = getCacheStateOrDefault(getCurrentFile(), CacheState.STOPPED);
						showCacheStatus(cacheState);
					} else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to-track menu item can change only once playback has actually
					// started.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					resetSeekBar();
					setPlaybackButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for other files are ignored. A matching position goes to the
				// seek bar, the time text and the cache service, which lets
				// restoreDownloadProgress and updateSeekBar resume from it later.
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");

				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatDurationMillis(position));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update for this broadcast
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 is used when the extra is missing. The screen follows the service to the new
				// track only while the service plays this same playlist.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the playback service is bound.
				if (audioService != null) {
					CacheState cacheState = CacheState.ERROR;
					showCacheStatus(cacheState);
				}
			}
		}
	}

	/**
	 * Receives cache-service broadcasts. Every branch acts only when the event's file equals the
	 * episode on screen, so downloads of other episodes do not change this screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filenamePrefix = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (filenamePrefix != null) {
					if (filenamePrefix.equals("audio_cache.dat") ||
							filenamePrefix.equals("Podcast20434_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// A finished or already cached download hides the progress bar first, then
					// refreshes the download, cancel and delete items, then shows DOWNLOADED.
					hideDownloadProgress();
					updateMenuItems();
					CacheState cacheState = CacheState.DOWNLOADED;
					showCacheStatus(cacheState);
					if (audioCacheService != null && playlist != null) {
						// -1 means the audio service is unbound or on another track and no position is known. In that
						// case only the status is stored, so any saved progress is kept.
						int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						if (position != -1) {
							audioCacheService.setStatusProgress(fromUri, position, cacheState);
						} else {
							audioCacheService.setStatus(fromUri, cacheState);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				// The length check matters because getCurrentFile returns an empty string when
				// nothing is on screen. Without it, an event with an empty FROM_URI would match.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" message stays for 4500 ms. After that, the status falls
						// back to playing, then paused, then the cached state, and the menu is
						// refreshed. If both services were released by then, for example after
						// onStop, only the menu refresh runs, and it hides the cache items.
						final int resetDelay = 4500;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, resetDelay);
					}
					// The toast is shown at once; only the status text waits for the delay.
					Toast.makeText(Podcast20434_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					CacheState cacheState = CacheState.CANCELLED;
					showCacheStatus(cacheState);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// A non-empty ERROR_MESSAGE is shown through the error_message format string.
					// Without one, the generic ERROR label is used.
					String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						CacheState cacheState = CacheState.ERROR;
						showCacheStatus(cacheState);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					// STATUS must be the name of a CacheState constant, because valueOf parses it.
					// A missing status leaves the screen unchanged.
					String status = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
					if (status != null) {
						CacheState cacheState = CacheState.valueOf(status);
						showCacheStatus(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives byte-level progress, cancel and error events from the file downloader for the
	 * episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long bytesCopied = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
					// With a known total, both the "x of y" text and the progress bar are updated.
					// With a total of 0 or less, the size is unknown, so only the byte count is
					// shown and the bar is left as it is.
					if (totalBytes > 0) {
						setStatusMessage(FormatUtils.formatByteProgress(context, bytesCopied, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so both byte counts go through
						// toIntChecked before use.
						int progress = FormatUtils.toIntChecked(bytesCopied);
						int max = FormatUtils.toIntChecked(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar stays visible while progress is below max. After conversion,
							// 4,000 of 10,000 shows the bar and 10,000 of 10,000 hides it.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(FormatUtils.formatBytes(context, bytesCopied, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					CacheState cacheState = CacheState.CANCELLED;
					showCacheStatus(cacheState);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						CacheState cacheState = CacheState.ERROR;
						showCacheStatus(cacheState);
					}
					// The progress bar is hidden on error in either branch, so a partial bar never
					// stays on screen.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Plays with playMode, which onStart reads from the podcast preferences, and logs an analytics
	 * event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20434");
		}
	}

	/**
	 * pausePlayback acts only if the service is on this track, so a stray tap never pauses another
	 * episode.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * -1 until onCreate looks up this podcast's activity index. It is used only for the analytics
	 * category in showTrack.
	 */
	int podcastIndex = -1;
	/**
	 * Index of the episode on screen, or -1 when none is shown. Only showTrack changes it, and
	 * only for an index that has an item. It is saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	/**
	 * May be replaced by the service's own playlist instance in onServiceConnected. After that,
	 * getCurrentIndex reflects what the service is playing.
	 */
	private Playlist playlist;
	/**
	 * These four items are captured in onCreateOptionsMenu and are null until the menu exists.
	 * updateMenuItems and onPrepareOptionsMenu toggle their visibility.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * When false, onCreateOptionsMenu removes the share item. When true, the item is pinned to the
	 * toolbar with a share icon.
	 */
	private boolean showShareItem = false;
	/**
	 * STREAM is the default until onStart loads the user's preferred play mode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Phase of the blinking time text; the blinker's runnable flips it on each tick.
	 */
	private boolean blinkOn;
	/**
	 * Created together with the activity, so delayed runnables posted to it run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Used until applyToolbarColor sets a theme or swatch colour.
	 */
	private int toolbarIconColor = 0xdfffffff;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * These view fields are looked up lazily by their setters. statusText and seekBar are cleared
	 * in onStop.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	private AudioService audioService;
	/**
	 * audioServiceBinding is true from the bind request until onStop; audioServiceBound is true
	 * once the connection arrives. onStop unbinds if either flag is set.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceBound;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through a reference that can be empty. In that case
			// nothing below runs, and audioService stays null.
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			if (audioService != null) {
				audioServiceBound = true;
				updateSeekBar();
				// With a playlist of its own, the screen adopts the service's playlist when they
				// are the same. It replaces the service's playlist only when the service has none,
				// or when the service is not preparing, playing or paused. So a different podcast
				// that is already playing is left alone.
				if (playlist != null) {
					Playlist musicServicePlaylist = audioService.getPlaylist();
					if (musicServicePlaylist != null && musicServicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(musicServicePlaylist)) {
							playlist = musicServicePlaylist;
						} else if (musicServicePlaylist.state != AudioService.PlaybackState.Preparing && musicServicePlaylist.state != AudioService.PlaybackState.Playing && musicServicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// The options menu is rebuilt so the go-to-track item reflects the service's
					// playlist.
					supportInvalidateOptionsMenu();
					// If the service is paused on this exact item, the time text stops blinking to
					// match the paused state.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								if (currentItem.isSameAs(audioService.getCurrentItem())) {
									stopBlinking();
								}
							}
						}
					}
				} else {
					// The screen was opened without a playlist, so it takes over the service's
					// playlist. This happens only if that playlist is non-empty, uses player type
					// 2, and names this activity class, either by full name or by a name fragment.
					Playlist musicServicePlaylist = audioService.getPlaylist();
					if (musicServicePlaylist != null && musicServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String thisActivityClassName = Podcast20434_Episode.this.getClass().getName();
						if (thisActivityClassName.equals(musicServicePlaylist.className) || thisActivityClassName.contains(musicServicePlaylist.classNameFragment)) {

							// Playing track belongs to this activity
							playlist = musicServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};
	private boolean cacheBound;
	/**
	 * cacheBindRequested is set before bindService, and cacheBound is set on connection. Together
	 * they stop onStart from binding twice.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cacheBound becomes true even when the reference is empty, so onStart will not bind
			// again until onStop resets the flags.
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects the cache data file and preloads this podcast's file. onStart repeats
				// these two calls when the cache service is already bound.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20434_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean isCurrentlyPlaying = false;
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
								isCurrentlyPlaying = true;
							}
						}
						// The saved position is restored only when the service is not on this
						// track. While it is, updateSeekBar and positionUpdater show the live
						// position instead.
						if (!isCurrentlyPlaying) {
							restoreDownloadProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Each tick shows or hides the current time text, which makes it blink. The tick timing is up
	 * to Blinker. Nothing happens until setCurrentTime has looked up the time view.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Static flag that controls whether the download, cancel and delete option items can appear,
	 * and whether the context menu offers the two download entries. Like any uninitialised static
	 * boolean, it starts as false.
	 */
	private static boolean downloadEnabled;
	/**
	 * Polls the service once per second while it plays. The runnable reposts itself on the seek
	 * bar and stops once playback pauses or stops, or once onStop clears seekBar. It moves the bar
	 * only while the service is on this track, and shows 0:00 for positions of 0 or less.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentlyPlaying = false;
				if (playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (audioService.trackIndex == trackIndex) {
							isCurrentlyPlaying = true;
						}
					}
				}
				if (isCurrentlyPlaying) {
					int position = audioService.getPosition();

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatDurationMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					long updateFrequency = 1000;
					seekBar.postDelayed(positionUpdater, updateFrequency);
				}
			}
		}
	};

	/**
	 * Returns false when the cache service is unbound. Otherwise it returns true for every state
	 * except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, including NONE.
	 */
	private boolean isDownloadable(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(filename);
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}

	private boolean isDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(filename);
		return cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Unlike isDownloading, this also counts QUEUED, so a download that has not started yet can
	 * still be cancelled from the context menu.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(filename);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Compares against the playlist's own current index. This tracks the service only after
	 * onServiceConnected has adopted the service's playlist.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds the same playlist and is on the track shown here, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		if (audioService == null) {
			return false;
		}
		if (playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.trackIndex == trackIndex) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
	}

	/**
	 * Returns the uri of the episode on screen, or an empty string when there is no playlist or no
	 * item at trackIndex. The empty string is why callers check length before comparing.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Does nothing while the cache service is unbound, so the status text keeps its previous
	 * label.
	 */
	private void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getStatus(filename);
			showCacheStatus(cacheState);
		}
	}

	private CacheState getCacheState(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		}
		return CacheState.NONE;
	}

	/**
	 * Looks the bar up lazily, because it can be called from receivers before any download
	 * progress has arrived.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the position stored in the cache service, in milliseconds. A stored 0 or less leaves
	 * the seek bar and time as they are.
	 */
	private void restoreDownloadProgress(String filename) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatDurationMillis(progress));
				}
			}
		}
	}

	/**
	 * The item is visible when the service plays this playlist and its current track differs from
	 * the one on screen. The menu is invalidated only when visibility actually changes, which
	 * avoids rebuilding it on every Playing broadcast.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean visible = goToTrackItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlayingThisPlaylist()) {
					if (!isCurrentTrack()) {
						newVisible = true;
					}
				}
			}
			if (visible != newVisible) {
				goToTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);

		}

		if (timeTotalText != null) {
			timeTotalText.setText(time);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the status text instead of showing a label. Every other state shows
	 * its label.
	 */
	private void showCacheStatus(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Applies the service's current state once, in the same way as the STATE_CHANGED handler, but
	 * from the bound service directly. For Preparing and any unhandled state it returns before
	 * showCacheStatus, so the existing status text is kept.
	 */
	private void syncWithService() {
		if (audioService != null) {
			setPlaybackButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();

			CacheState cacheState;

			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				cacheState = getCacheStateOrDefault(getCurrentFile(), CacheState.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				cacheState = CacheState.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				cacheState = getCacheStateOrDefault(getCurrentFile(), CacheState.STOPPED);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			} else {
				return;
			}

			showCacheStatus(cacheState);
		}
	}

	/**
	 * Nothing changes unless the playlist has an item at track. trackIndex is assigned first
	 * because getCurrentFile, the menu updates and the sync calls below all read it.
	 */
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				trackIndex = track;

				String title = item.title;
				String description = item.description;
				String dateString = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date today = new Date();
					if (date != null) {
						// Parsed dates are shown relative to now at minute resolution (60000 ms)
						// with abbreviated units and months. A date that DateParser cannot parse
						// is shown as the raw string.
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}
				String artist = "";
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Position is shown one-based: trackIndex 2 in a ten-item playlist passes 3
					// and 10 to the x_of_y format.
					String positionString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(positionString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (textView != null) {
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					// A null description is replaced by the no_description string. An empty
					// description is shown as it is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					textView.setText(description);
				}
				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				updateCacheStatus(item.uri);
				// The progress bar is kept only while this episode is downloading, so a bar left
				// over from another episode disappears.
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// duration is multiplied by 1000 for the millisecond seek bar: 1800 gives a max of
				// 1,800,000, and the total time text uses the non-millisecond formatter. A
				// duration of 0 or less leaves both unchanged.
				if (item.duration > 0) {
					setTotalTime(FormatUtils.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Order matters here. The saved position is shown first, the menus are refreshed,
				// and then syncWithService may replace the position with the service's live one.
				restoreDownloadProgress(item.uri);
				updateGoToTrackItem();
				updateMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, podcastIndex) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * isRemote is true only for a remote item that is not yet cached. Each item's visibility is
	 * compared with its new value, and the menu is invalidated once at the end, only if something
	 * changed. With no cache service or no playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean invalidateOptionsMenu = false;
		if (audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isRemote() && !audioCacheService.isCached(filename);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isRemote && isDownloadable(filename);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = isRemote && isDownloading(filename);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = isRemote && audioCacheService.isCached(getCurrentFile());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
		}
		if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The cache status is set to PAUSED before the PAUSE action is sent, so the stored state is
	 * correct even if the service's broadcast arrives late.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isCurrentlyPlaying = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.trackIndex == trackIndex) {
					isCurrentlyPlaying = true;
				}
			}
			if (isCurrentlyPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. The surrounding controls view gets the
	 * matching listener, so tapping anywhere in it plays or pauses.
	 */
	private void setPlaybackButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = (View) findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns 0 when there is no seek bar. That 0 becomes the SEEK_TO of a new play request.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}

		return position;
	}

	/**
	 * Requires timeCurrentText to have been looked up already, by setCurrentTime. Before that, it
	 * does nothing.
	 */
	private void startBlinking() {
		if (blinker != null && timeCurrentText != null) {
			blinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Sets both the bar and the time text to zero, so they never disagree after a stop.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Always looks the bar up again, because the view can be new after a restart while the
		// field may still point at the old one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentlyPlaying = false;
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.trackIndex == trackIndex) {
						isCurrentlyPlaying = true;
					}
				}
			}
			// When the service is prepared on this track, the bar takes the live duration and
			// position, and positionUpdater is started if playing. Otherwise the position saved in
			// the cache service is shown, or zero if there is none.
			if (audioService.isPrepared() && isCurrentlyPlaying) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				setTotalTime(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");

				if (audioService.isPlaying()) {
					long updateFrequency = 1000;
					seekBar.postDelayed(positionUpdater, updateFrequency);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Installs a fresh listener on every call. Only user drags are handled: they seek the
			// service when it is on this track, and they always store the new position in the
			// cache service, so a later play starts there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentlyPlaying = false;
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.trackIndex == trackIndex) {
									isCurrentlyPlaying = true;
								}
							}
						}
						if (isCurrentlyPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button appears only if the service is actually playing this track.
			setPlaybackButtons(audioService.isPlaying() && isCurrentlyPlaying);
		}
	}

	/**
	 * Chooses how to start the episode on screen. A remote item that is not a live stream plays
	 * from the cache if it is already cached. Otherwise it streams when playerType is STREAM, or
	 * else starts a download with the current seek position saved. Local files and assets are
	 * played directly. Every play request carries TRACK_INDEX, player type 2 and the seek position
	 * as SEEK_TO.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist is handed to the service before the PLAY intent is sent, so
				// TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.type.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isCached(item.uri)) {
								Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// STREAMING is shown only if the service's current item is this
								// file and the service reports streaming. Otherwise the label is
								// PLAYING.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								startAudioService(intent);
								return;
							}
							if (playerType == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// Shows PLAYING if the service is already on this file and playing
								// a local copy, and STREAMING otherwise.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
								startAudioService(intent);
								return;
							}
							if (isDownloadable(item.uri)) {
								String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									if (NetworkPolicy.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// A false return means the cache service did not start the
										// download. The user gets a toast and playback is not
										// attempted.
										if (!audioCacheService.download(uri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Remote episodes need the cache service to decide between cached
							// play, streaming and download. While it is unbound, only an error
							// toast is shown.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}
					showCacheStatus(CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// -1 means no swatch colour. The controls and episode header then keep their backgrounds,
		// while the text colour is still applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls;
			controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
			controls = (LinearLayout) findViewById(R.id.episode_header);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(toolbarTextColor);
	}

	private int toolbarColor;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20434_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Shared by every instance. isParentReachable asks it whether the parent can be reached with
	 * the "material" argument.
	 */
	private static MivorioActivity.NavigationChecker parentHelper = new MivorioActivity.NavigationChecker();

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20434_activity_title);
		// setInflatedId(View.NO_ID) keeps the id declared by the inflated layout.
		// onToolbarSwatchReady looks the controls up again by R.id.music_controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (controlsView == null) {
			controlsView = (View) findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}
		if (podcastIndex == -1) {
			podcastIndex = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast20434");
		}
		// The saved trackIndex is kept even when no playlist is loaded yet; onStart shows it after
		// fetching the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20434_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Make sure the volume keys control our app
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor derive the icon and text colour from the theme until
		// onToolbarSwatchReady supplies another.
		applyToolbarColor(-1);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The activity is reused for a new episode. The manager's current playlist replaces the old
	 * one only if it is non-null, and a missing TRACK_INDEX keeps the episode on screen.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist intentPlaylist = Podcast20434_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null) {
				playlist = intentPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The references are kept so later state changes can toggle visibility without waiting for
		// the next menu creation.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null) {
				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int serviceTrackIndex = playlist.getCurrentIndex();
					// Example: with track 2 on screen and the service's current index at 5, the
					// item is shown. At 2 or -1, it is hidden.
					goToTrackItem.setVisible(isSamePlaylist && serviceTrackIndex != -1 && serviceTrackIndex != trackIndex);
				} else {
					goToTrackItem.setVisible(false);
				}
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		// The three cache items need downloadEnabled, a bound cache service and a playlist;
		// otherwise all are hidden. Cancel here also covers QUEUED downloads.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isRemote() && !audioCacheService.isCached(filename);
			if (downloadItem != null) {
				downloadItem.setVisible(isRemote && isDownloadable(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(isRemote && audioCacheService.isCached(getCurrentFile()));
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

	/**
	 * Stream and play break out of the switch so the analytics event below is logged. Every other
	 * handled id returns right away.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this PendingIntent apart from earlier ones,
						// so each download-and-play starts its own episode. When the cache service
						// is unbound, the same request is sent to it as a DOWNLOAD intent with the
						// autoplay extras.
						int requestId = RequestCodes.next();
						PendingIntent podcastPlayIntent = Podcast20434.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFile(), false, true, podcastPlayIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", podcastPlayIntent);
							startService(intent);
						}
						break;
					}
				}
				// Reached only when there is no playlist or no item, so no download is started.
				return true;
			case MENU_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case MENU_STREAM:
				startPlayback(PlayerType.STREAM);
				break;
			case MENU_PLAY:
				startPlayback(playMode);
				break;
			case MENU_PAUSE:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case MENU_STOP:
				if (isPlayingThisPlaylist()) {
					Intent stopIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case MENU_REWIND:
				// Rewinding seeks the service to 0 and stores 0 for the playlist's current item.
				// The seek bar is reset only if the service is on the track shown here.
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null) {
								audioCacheService.setProgress(item.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case MENU_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast20434");
		return true;
	}

	/**
	 * Option items mirror the context menu actions. Every handled id returns true after the
	 * switch, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.stop:
				if (isPlayingThisPlaylist()) {
					startService(new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
			case R.id.rewind:
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.setProgress(audioItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			// Builds "title (author, category, date) uri", leaving out any empty part. Example:
			// title "Episode 5", author "Host", no category and a parseable date gives "Episode 5
			// (Host, <formatted date>) <uri>". With a playlist, this text replaces the window
			// title as the subject, and the subject is wrapped in the listening_to format string.
			case R.id.share:
				String shareContentText = "";
				String subject = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.artist;
						String category = audioItem.album;
						String date = audioItem.date;
						boolean haveAuthor = author != null && author.length() > 0;
						boolean haveCategory = category != null && category.length() > 0;
						boolean haveDate = date != null && date.length() > 0;
						if (haveAuthor || haveCategory || haveDate) {
							title += " (";
							if (haveAuthor) {
								title += author;
								if (haveCategory) {
									title += ", " + category;
								}
								if (haveDate) {
									Date d = DateParser.parse(date);
									// A date that cannot be parsed is left out, but the
									// parentheses are still added.
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (haveCategory) {
								title += category;
								if (haveDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (haveDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
						shareContentText = title;
					}
					subject = shareContentText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(intent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the long-press menu on the play, pause and controls views from the current cache and
	 * playback state. Nothing is added while the cache service or the playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile());
			// For a remote episode that is not cached, download entries need downloadEnabled and a
			// downloadable state, and cancel covers queued or running downloads. Stream is offered
			// unless the episode is already streaming, downloading, downloaded, playing or paused.
			if (isRemote) {
				if (downloadEnabled && isDownloadable(getCurrentFile())) {
					addContextMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addContextMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
					if (cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED) {
						canStream = true;
					}
				}
				if (canStream) {
					addContextMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying()) {
						addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
				}
				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			} else {
				// A local or cached episode offers play unless the service is playing this very
				// track. With the service bound, pause and stop follow the same rules as for
				// remote episodes.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying()) {
							addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
						}
					}
					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
						}
					}
				}
			}
			// Rewind is offered only when the bar is past the start, and delete only when the
			// cache holds the file.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFile())) {
				addContextMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Order matters. The playlist and track come first, then the play mode, then the service
	 * binds, then the receivers, and finally updateSeekBar. Each bind and receiver is guarded by
	 * its flag or field, so repeated onStart calls without onStop do not register anything twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast20434_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					// Without a saved track, the episode comes from the launching intent's
					// TRACK_INDEX. A missing extra shows nothing.
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent musicServiceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			musicServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(musicServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises the bound service's priority.
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20434_cache.dat");
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			// Each filter adds CATEGORY_DEFAULT, so broadcasts carrying that category still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before unbinding, while audioCacheService still holds the bound
		// service.
		AudioCacheService.requestSave(this, audioCacheService);

		// Both flags are checked, so a bind still pending is also released, and all flags are
		// reset for the next onStart.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Clearing these fields forces fresh view lookups after a restart. A pending
		// positionUpdater sees the null seekBar and stops.
		statusText = null;
		seekBar = null;
	}
}
