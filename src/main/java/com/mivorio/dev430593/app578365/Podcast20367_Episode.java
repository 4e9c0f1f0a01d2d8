/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind or delete it. onStart binds to AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop drops all of them, so each service field can be null
 * between those calls and every use checks it. Incoming broadcasts are matched against the shown
 * episode, by its uri from getCurrentFile or by comparing indices with trackIndex, and only
 * matching events touch the seek bar, status text, play/pause buttons and menu items. showTrack is
 * the one path that switches the shown episode: it sets trackIndex and then re-syncs views, stored
 * progress, menus and playback controls.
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

import java.util.Date;

/**
 * View fields such as statusText, seekBar and the buttons are looked up lazily on first use.
 * onStop resets statusText and seekBar to null so they are found again after a restart.
 */
public class Podcast20367_Episode extends MivorioActivity {
	/**
	 * Reacts to the audio service's local broadcasts while the activity is started.
	 * NOW_PLAYING_TEXT_CHANGED is in the filter built in onStart but matches no branch here, so
	 * those broadcasts change nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

				// Only follow the stream player while it is on the track shown here
				if (playerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws IllegalArgumentException when the extra is not a
					// PlaybackState constant name, and NullPointerException when it is missing;
					// the guard above does not check stateName.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateName);
					// Only Playing shows the pause button; Paused, Stopped and Preparing all show
					// the play button.
					updateControls(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						// resolveCacheState keeps a stored cache label: a DOWNLOADED episode still
						// reads DOWNLOADED while it plays, and PLAYING is shown only when the
						// cache reports NONE or is unbound.
						updateStatusState(resolveCacheState(getCurrentFile(),
								CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();
						updateStatusState(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						// A stopped player zeroes the bar and time text, and the time text starts
						// blinking again.
						resetProgress();
						startBlink();
						updateStatusState(resolveCacheState(getCurrentFile(),
								CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlink();

						// Buffering text appears only for a remote item that is not cached; local
						// or cached items keep the previous status while the player prepares.
						if (playlist != null) {
							item = playlist.getItem(trackIndex);

							if (item != null
									&& item.isRemote()
									&& (audioCacheService == null || !audioCacheService
											.isCached(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					// The name is parsed again and gives the same state as above, so the goto item
					// is refreshed only for Playing.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// Not the current track

					resetProgress();
					// Together with the reset above, any other player type or track leaves this
					// page looking stopped: zero progress, the play button and a blinking time
					// text.
					updateControls(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");

				// isCurrentFile rejects null and empty urls, so a position sent for another
				// episode never moves this seek bar.
				if (isCurrentFile(url)) {
					int position = intent.getIntExtra(
							"com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);

					// getSeekBar stores the view it finds in the seekBar field, so the field can
					// be read directly on the next line.
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils
								.formatDurationMillis(position));
					}

					if (audioCacheService != null) {
						// Each position is also saved in the cache, which lets restoreProgress and
						// updateSeekBar show it when the episode is reopened.
						audioCacheService.setProgress(url, position);
					}
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1; showTrack then changes nothing if playlist.getItem
				// returns null for that index.
				int track = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
						-1);

				// The page follows the service to its new track only while both use the same
				// playlist, and only when the track differs from the one shown.
				if (track != trackIndex && isPlaylistActive()) {
					showTrack(track);
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				// The ERROR label is set only while the audio service is bound.
				if (audioService != null) {
					updateStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Attached to the pause button in onCreate, and to the whole buttons row by updateControls
	 * while this episode is playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Plays with playMode, which onStart loads from the podcast preferences, and then logs a Play
	 * analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast" + " Episode", "Play", "Podcast20367");
		}
	}

	/**
	 * Static, so every instance of this activity shares it; only isParentReachable uses it.
	 */
	private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

	/**
	 * Reacts to cache broadcasts. Apart from LOADED, every branch acts only when the url extra
	 * equals the shown episode's uri, read from FROM_URI, or from FILE for STATUS_CHANGE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");

				// Only the two cache files that this activity loads when the cache service
				// connects trigger a menu refresh.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
						.equals("Podcast20367_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					// A finished or already-cached download hides the progress bar, refreshes the
					// Download, Cancel and Delete items and shows DOWNLOADED.
					hideDownloadProgress();
					updateMenuItems();

					updateStatusState(CacheItem.CacheState.DOWNLOADED);

					// Store the current play position together with the new status
					if (url != null && audioCacheService != null
							&& playlist != null) {
						// -1 marks that there is no live position. It is replaced only when the
						// service is on this episode of this playlist, and then that position is
						// saved together with the DOWNLOADED status; otherwise only the status is
						// set.
						int playPosition = -1;

						if (isPlayingCurrentTrack()) {
							playPosition = audioService.getPosition();
						}

						if (playPosition != -1) {
							audioCacheService.setStatusProgress(url, playPosition,
									CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(url,
									CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					// The deleted message stays up until the Runnable below replaces it after 4500
					// ms.
					setStatusText(context
							.getString(R.string.status_deleted));

					// Reset status
					if (handler != null) {
						// After 4.5 seconds the status falls back to the live player state,
						// PLAYING or PAUSED, and otherwise to the cache's stored status. The
						// service fields are read when the Runnable runs, so if onStop has
						// released both bindings by then the status stays as it is and
						// updateMenuItems hides all three cache items.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Set status after a few seconds
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusState(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										updateStatusState(audioCacheService
												.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									updateStatusState(audioCacheService
											.getStatus(getCurrentFile()));
								}

								updateMenuItems();
							}
						}, 4500L);
					}

					// A long toast confirms the deletion in addition to the status line.
					Toast
							.makeText(
							Podcast20367_Episode.this,
							context
									.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					updateStatusState(CacheItem.CacheState.CANCELLED);

					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");

					// A non-empty message is shown through the error_message format; a missing or
					// empty one falls back to the ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message,
								errorMessage));
					} else {
						updateStatusState(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes name the file in the FILE extra, not FROM_URI like the other
				// cache events.
				String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");

				if (url != null
						&& url.length() > 0
						&& url
						.equals(Podcast20367_Episode.this.getCurrentFile())) {
					final String statusName = intent
							.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");

					if (statusName != null) {
						// valueOf throws IllegalArgumentException when the extra is not a
						// CacheState constant name.
						CacheItem.CacheState status = CacheItem.CacheState
								.valueOf(statusName);

						updateStatusState(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows the file downloader's progress, cancel and error broadcasts for the shown episode.
	 * DOWNLOADED is in the filter registered in onStart but matches no branch here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

				if (from != null && from.length() > 0
						&& from.equals(getCurrentFile())) {
					long progress = intent.getLongExtra(
							"com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0L);
					long max = intent.getLongExtra(
							"com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0L);

					// When the total size is known, the text shows "x of y" and the bar is
					// determinate. For example, 512000 of 2048000 bytes shows the bar at a
					// quarter, and it hides itself once progress reaches max. With a max of 0 or
					// less, only the downloaded byte count is shown.
					if (max > 0) {
						setStatusText(FormatUtils.formatByteProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));

						// ProgressBar takes int values, so both longs are converted with
						// toIntChecked before use.
						int progressInt = FormatUtils.toIntChecked(progress);
						int maxInt = FormatUtils.toIntChecked(max);

						// The bar is looked up here as well, because a progress broadcast can
						// arrive before any other code has found it.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(maxInt);
							downloadProgress.setProgress(progressInt);
							downloadProgress.setVisibility(progressInt < maxInt ? View.VISIBLE
									: View.GONE);
						}
					} else {
						setStatusText(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent
						.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					updateStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent
						.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message,
								errorMessage));
					} else {
						updateStatusState(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * LocalBroadcastManager delivers only within this app's process; all three receivers register
	 * and unregister through this instance.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 until onCreate looks up this activity's index; it appears in the Show Track analytics
	 * label.
	 */
	int categoryId = -1;
	/**
	 * Index of the shown episode in playlist. It stays -1 until showTrack accepts an index, and
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * In onCreateOptionsMenu, decides whether the share item is kept as an always-shown action or
	 * removed.
	 */
	private boolean shareEnabled = false;

	/**
	 * Loaded from Podcast20367_PlaylistManager, or replaced by the service's own playlist object
	 * when onServiceConnected finds that both hold the same list.
	 */
	private Playlist playlist;

	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private ProgressBar downloadProgress;

	/**
	 * audioBound becomes true only after a live service reference arrives. audioBindRequested
	 * stops onStart and startAudioService from binding twice, and lets onStop unbind even if the
	 * connection never completed.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Same pair of flags for the cache service. onStart sets cacheBindRequested before binding,
	 * and cacheConnection sets cacheBound.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Cached from onCreateOptionsMenu; each stays null until the options menu has been created,
	 * and every use checks for that.
	 */
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	private View buttonsLayout;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Visibility to apply on the next blinker tick. Each tick flips it, so the current time text
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible;

	// Toggles the current time text on and off
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Does nothing until timeCurrent has been looked up by setCurrentTimeText.
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts as STREAM and is replaced in onStart by the preference. The context menu's Stream
	 * item always passes STREAM instead.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Static and shared by all instances; it gates the cache items in onPrepareOptionsMenu and the
	 * two download entries of the context menu.
	 */
	private static boolean cacheEnabled;

	/**
	 * Built on the thread that creates the activity, so the delayed status reset runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the play and pause icons and for the control texts; applyToolbarColor replaces it.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Background colour taken from the toolbar swatch and applied to the controls and header.
	 */
	private int toolbarColorValue;
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Returns the cache's status for url, or fallback when that status is NONE or the cache is
	 * unbound. For example, with fallback PLAYING, a DOWNLOADED episode returns DOWNLOADED and an
	 * unknown one returns PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheState.NONE;
		return (state != CacheItem.CacheState.NONE) ? state : fallback;
	}

	/**
	 * The value 0xffffffff, which onCreate passes, requests the theme's toolbar text colour
	 * instead; if the theme has no toolbar_theme attribute, iconColor keeps its previous value.
	 * Any other value is used directly. The same tint then goes to the two icons and five text
	 * views.
	 */
	private void applyToolbarColor(int color) {
		if (color == 0xffffffff) {
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (attr != 0) {
				color = ThemeUtils.getToolbarTextColor(this, attr);
				iconColor = color;
			}
		} else {
			iconColor = color;
		}

		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Binding completes asynchronously after onStart or startAudioService. This callback
		// aligns the service's playlist with this page's playlist and then refreshes the seek bar,
		// menu and blink state.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only holds a weak reference to the service
			audioService = (AudioService) ((WeakBinder) service).reference.get();

			// The binder holds the service only weakly, so it may already be gone; then audioBound
			// stays false and nothing is updated.
			if (audioService == null) {
				return;
			}

			audioBound = true;

			updateSeekBar();

			if (playlist != null) {
				// Check if audio service has same playlist

				Playlist service_playlist = audioService.getPlaylist();
				boolean setPlaylist = false;

				// A service with no list or an empty list receives ours. A service with the same
				// list is adopted, so index and state come from the service's object. A service
				// with a different list is replaced only while it is not preparing, playing or
				// paused, so another list's playback keeps running.
				if (service_playlist != null && service_playlist.size() != 0) {
					if (!playlist.isSamePlaylist(service_playlist)) {
						// Service is using a different playlist; only replace it
						// while it isn't preparing, playing or paused.
						if (service_playlist.state != AudioService.PlaybackState.Preparing &&
								service_playlist.state != AudioService.PlaybackState.Playing &&
								service_playlist.state != AudioService.PlaybackState.Paused ) {
							setPlaylist = true;
						}
					} else {
						playlist = service_playlist;
					}
				} else {
					setPlaylist = true;
				}

				if (setPlaylist) {
					audioService.setPlaylist(playlist);
					// Player type 2 is also the value this activity puts in its PLAY intents and
					// checks in the STATE_CHANGED receiver.
					audioService.playerType = 2;
				}

				// Rebuilding the menu lets onPrepareOptionsMenu recompute the goto item now that
				// audioService is set.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// If the service is paused on this page's episode, the time text stops
					// blinking, matching the Paused handling in the receiver.
					if (playlist.getCurrentIndex() == trackIndex &&
							audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();

						// Check if paused track is current item
						if (item != null
								&& item.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// No playlist. Show the service's track if it's playing from this playlist.

				Playlist service_playlist = audioService.getPlaylist();

				// Without a playlist of its own, the page adopts the service's list only when the
				// service plays with player type 2 and the list was registered for this activity
				// class, either by full name or by a name fragment. It then shows the service's
				// current track.
				if (service_playlist != null
						&& service_playlist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = Podcast20367_Episode.this
							.getClass().getName();

					if (className.equals(service_playlist.className) ||
							className.contains(service_playlist.classNameFragment)) {
						playlist = service_playlist;

						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// reference.get may return null; cacheBound is set either way, but then nothing else
			// happens here.
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheBound = true;

			if (audioCacheService != null) {
				// Reload cache (just in case)
				audioCacheService.switchFile("audio_cache.dat");
				// Load second cache file needed for podcast
				audioCacheService.preloadFile("Podcast20367_cache.dat");

				// Shows the stored status for the episode. Stored progress is restored only when
				// the audio service is not already on this track; in that case updateSeekBar
				// supplies the live position instead.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						updateCacheStatus(item.uri);

						boolean samePlaylist = false;

						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex) {
							samePlaylist = true;
						}

						if (!samePlaylist) {
							restoreProgress(item.uri);
						}
					}

					// Menu items can only be decided now, because they depend on the cache's
					// knowledge of the file.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};


	/**
	 * Lazy lookup. onStop clears seekBar, so the view is found again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * startService keeps the service running beyond this binding. The bind happens once; when
	 * already bound, onServiceConnected will not fire again, so the seek bar is refreshed
	 * immediately instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the whole buttons row gets the matching
	 * listener, so a tap anywhere on it toggles playback.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Ids already in the menu are skipped, so the checks in onCreateContextMenu add each item at
	 * most once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int itemTextId) {
		MenuItem item = menu.findItem(itemId);

		if (item == null) {
			menu.add(Menu.NONE, itemId, 0, itemTextId);
		}
	}

	/**
	 * A null item from the playlist leaves trackIndex and every view unchanged. Otherwise it fills
	 * the texts, then the status, download bar, seek bar range, stored progress, menus and play
	 * controls in that order, so syncPlaybackState can replace the stored progress with the live
	 * one.
	 */
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);

			if (item != null) {
				trackIndex = track;

				String title = item.title;
				String description = item.description;
				String date = "";

				// A parsable date becomes abbreviated relative text such as "3 days ago", counted
				// in whole minutes at the finest; a date that fails to parse is shown as it is.
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);

					Date now = new Date();

					if (d != null) {
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView textView = (TextView) (findViewById(R.id.title_text));

				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) (findViewById(R.id.track_text));

				if (trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 of a 12-item playlist reads as 1 of 12 through the
					// x_of_y format.
					String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (textView != null) {
						textView.setText(s);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}

				textView = (TextView) (findViewById(R.id.date_text));

				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}

				textView = (TextView) (findViewById(R.id.description_text));

				if (textView != null) {
					// A missing description is replaced by a placeholder string rather than
					// leaving old text in place.
					if (description == null) {
						description = getString(R.string.no_description);
					}

					textView.setText(description);
				}

				// Artist section is only shown when there is an author
				TextView titleText = (TextView) findViewById(R.id.artist_heading);

				View divider = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);


				String author = "";

				if (author.length() > 0) {
					if (titleText != null) {
						titleText.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(author);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);

				CacheItem.CacheState state = getCacheState(item.uri);

				// The download bar stays only while this episode is DOWNLOADING; progress
				// broadcasts then resize it.
				if (state != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Set up the seekbar from the item's duration, if it has one
				if (item.duration > 0) {
					setTotalTimeText(FormatUtils.formatDuration(item.duration));

					if (getSeekBar() != null) {
						// The item's duration is in seconds, but the bar works in milliseconds
						// like the positions from the service, so 1800 s gives a max of 1800000.
						seekBar.setMax(item.duration * 1000);
					}
				}

				restoreProgress(item.uri);

				updateGotoMenuItem();
				updateMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();
				// The analytics category includes the activity title found through categoryId; the
				// episode title is the label.
				Analytics.trackEvent("Podcast" + " (" + ActivityHelper.getActivityTitle(this, categoryId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its own label.
	 */
	private void updateStatusState(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (state != CacheItem.CacheState.STOPPED
					&& state != CacheItem.CacheState.READY) {
				statusText.setText(state.getLabel(this));
			} else {
				// Hide status for clean look
				statusText.setText("");
			}
		}
	}

	/**
	 * Does nothing while the cache is unbound, which leaves the previous status text in place.
	 */
	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			updateStatusState(audioCacheService.getStatus(url));
		}
	}

	/**
	 * Reports NONE while the cache is unbound, so callers treat an unbound cache like an unknown
	 * file.
	 */
	private CacheItem.CacheState getCacheState(String url) {
		return audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheState.NONE;
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive stored position is applied; a stored 0 or a missing entry leaves the bar and
	 * time text as they are.
	 */
	private void restoreProgress(final String url) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(url);

			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatDurationMillis(position));
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Receivers
	 * compare incoming urls against this value and first reject empty urls, so an empty value
	 * never matches.
	 */
	private String getCurrentFile() {
		String url = "";

		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			url = item != null ? item.uri : "";
		}

		return url;
	}

	private boolean isCurrentFile(String url) {
		return url != null
				&& url.length() > 0
				&& url.equals(getCurrentFile());
	}

	/**
	 * Also counts QUEUED, unlike isDownloading. onPrepareOptionsMenu and the context menu use this
	 * method for their cancel item; updateMenuItems uses isDownloading.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(url);

		return state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String url) {
		return audioCacheService == null ? false :
				audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Returns false while the cache is unbound. Otherwise it is true for every state except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example NONE, CANCELLED or ERROR allow a
	 * new download.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(url);

		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * True when the service uses this page's playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlaylistActive: the service's track index must also equal the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	/**
	 * Compares only with the playlist's own current index and does not ask the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Shows the goto item when the service plays this playlist but the shown track is not the
	 * current one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackMenuItem != null) {
			boolean isVisible = gotoTrackMenuItem.isVisible();
			boolean doShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

			if (isVisible != doShow) {
				gotoTrackMenuItem.setVisible(doShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Called from receivers to keep the Download, Cancel and Delete items in step with cache
	 * events. downloadable is true only for a remote item that the cache does not hold. Changes
	 * are collected and the menu is invalidated once at the end.
	 */
	private void updateMenuItems() {
		boolean update = false;

		if (audioCacheService != null && playlist != null) {
			String url = getCurrentFile();
			boolean downloadable = false;

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isRemote() &&
					!audioCacheService.isCached(url)) {
				downloadable = true;
			}

			if (downloadMenuItem != null) {
				boolean isVisible = downloadMenuItem.isVisible();
				boolean doShow = downloadable && isDownloadable(url);

				if (isVisible != doShow) {
					downloadMenuItem.setVisible(doShow);
					update = true;
				}
			}

			if (cancelDownloadMenuItem != null) {
				boolean isVisible = cancelDownloadMenuItem.isVisible();
				boolean doShow = downloadable && isDownloading(url);

				if (isVisible != doShow) {
					cancelDownloadMenuItem.setVisible(doShow);
					update = true;
				}
			}

			if (deleteMenuItem != null) {
				boolean isVisible = deleteMenuItem.isVisible();
				boolean doShow = downloadable && audioCacheService.isCached(getCurrentFile());

				if (isVisible != doShow) {
					deleteMenuItem.setVisible(doShow);
					update = true;
				}
			}
		} else {
			// Without a cache or playlist, all three items are hidden, and only items that were
			// visible count as a change.
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				update = true;
			}

			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				update = true;
			}

			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				update = true;
			}
		}

		if (update) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * Acts only when the service is on this episode; the PAUSE action reaches the running service
	 * through startService.
	 */
	private void pausePlayback() {
		if (isPlayingCurrentTrack()) {
			// The cache service gets no pause message of its own, so the status is set here
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when there is no seek bar. Play intents send this value as SEEK_TO, so playback
	 * starts where the bar shows.
	 */
	private int getSeekPosition() {
		SeekBar seekBar = getSeekBar();

		return seekBar != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Picks one path: assets and local files play directly; cached remote files play from the
	 * cache; uncached remote files stream in STREAM mode, or otherwise are queued for download
	 * with autoplay if isDownloadable allows it. Remote live-stream items take none of these
	 * paths.
	 */
	private void startPlayback(PlayerType playMode) {
		// Without a playlist and a valid track there is nothing to play
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// When the activity is not yet bound, these steps are skipped and the PLAY intent alone
		// carries the track index and player type.
		if (audioService != null) {
			// Make the service use the playlist shown in this activity
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		final AudioItem item = playlist.getItem(trackIndex);

		if (item != null) {
			// Assets and local files need neither the cache nor the network, so they are played
			// before any cache checks.
			if (item.isAsset() || item.isLocalFile()) {
				Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				// The position sent with the intent is also saved, so the cache agrees with where
				// playback starts.
				int position = getSeekPosition();
				intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, position);
				}

				updateStatusState(CacheItem.CacheState.PLAYING);
				startAudioService(intent);

				return;
			}

			// Stream-only items are not played through the cache
			if (!item.type.isLiveStream() && item.isRemote()) {
				// Every remote path below relies on the cache service, so an unbound cache stops
				// here with a toast.
				if (audioCacheService == null) {
					Toast.makeText(this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					return;
				}

				if (audioCacheService.isCached(item.uri)) {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
					audioCacheService.setProgress(item.uri, position);

					// The label is STREAMING only when the service is already on this file and
					// streaming; otherwise it is PLAYING.
					updateStatusState(audioService != null
							&& isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				} else if (playMode == PlayerType.STREAM) {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
					audioCacheService.setProgress(item.uri, position);
					// The reverse test: PLAYING only when the service is already on this file and
					// playing a local copy, otherwise STREAMING.
					updateStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isPlayingLocalFile() ?
							CacheItem.CacheState.PLAYING :
							CacheItem.CacheState.STREAMING);
					startAudioService(intent);
				} else if (isDownloadable(item.uri)) {
					String url = item.uri;

					// Not cached yet: queue the download with autoplay
					if (url != null && url.length() > 0) {
						// Downloads need external storage; without it only a toast is shown.
						if (NetworkPolicy.isExternalStorageAvailable()) {
							audioCacheService.setProgress(item.uri, getSeekPosition());

							// The second argument asks for autoplay once the file arrives; a false
							// return is reported as a toast.
							if (!audioCacheService.download(url, true)) {
								Toast.makeText(this,
										R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Needs timeCurrent to have been looked up. The text is forced visible so each blink cycle
	 * starts from a shown state.
	 */
	private void startBlink() {
		if (blinker != null && timeCurrent != null) {
			blinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service once per second through the seek bar's handler while it is playing. It
	 * stops rescheduling once the service is paused or stopped, and updateSeekBar starts it again.
	 * Positions of another track are not shown, but the loop keeps running while anything plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isInit = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = isInit && audioService.trackIndex == trackIndex;

				if (isCurrent) {
					int position = audioService.getPosition();

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Zeroes the bar and shows 0:00, finding the bar first if onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks up the bar again, then reads live duration and position from the service when
	 * it has this track prepared. Otherwise it shows the cache's stored progress. Returns early
	 * without touching anything while the service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null) {
			return;
		}

		final boolean is_current_track = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;

		if (audioService.isPrepared() && is_current_track) {
			int duration = audioService.getDuration();

			seekBar.setMax(duration);

			int seekPos = audioService.getPosition();

			if (seekPos > 0) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(FormatUtils.formatDurationMillis(seekPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			duration = audioService.getDuration();

			// The total time shows 0:00 when the service reports no positive duration.
			setTotalTimeText(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");

			// The one-second poll starts only while the service is playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);

				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				// Without a cache or item, only the bar is zeroed; the time text keeps its value.
				seekBar.setProgress(0);
			}
		}

		// Only drags by the user act. The service seeks only when it is on this track; the
		// position is saved in any case, so dragging to 90000 on an idle episode stores 1:30 for
		// the next Play.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean isInit = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = isInit && audioService.trackIndex == trackIndex;

					if (isCurrent) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(FormatUtils.formatDurationMillis(progress));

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

		// The pause button appears only when the service is playing this very track.
		updateControls(audioService.isPlaying() && is_current_track);
	}

	/**
	 * Applies the same per-state handling as the STATE_CHANGED receiver, but reads the state from
	 * the service directly and does not check which track the service is on. showTrack calls it
	 * last.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updateControls(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();

			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				updateStatusState(resolveCacheState(getCurrentFile(),
						CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				updateStatusState(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				updateStatusState(resolveCacheState(getCurrentFile(),
						CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null && item.isRemote() &&
							(audioCacheService == null ||
									!audioCacheService.isCached(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Items 14 and 15 break out of the switch so a Play analytics event is logged. Item 11 breaks
	 * only when it finds the playlist item, so it is logged too. Every other handled item returns
	 * early.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
			case 11: // Download and play
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(trackIndex);

					if (playItem != null) {
						// A fresh request code per request keeps this PendingIntent from matching
						// an earlier one with the same intent.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast20367.buildPlayPendingIntent(this,
								playlist, trackIndex, playItem.title, requestCode);

						// Without a bound cache, the same request goes to the cache service as a
						// DOWNLOAD intent with the autoplay PendingIntent attached.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFile(), false, true,
									pendingIntent);
						} else {
							Intent dlintent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							dlintent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
							dlintent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							dlintent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(dlintent);
						}

						break;
					}
				}

				return true;

			case 12: // Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case 13: // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}

				return true;

			case 14: // Stream
				startPlayback(PlayerType.STREAM);
				break;

			case 15: // Play
				startPlayback(playMode);
				break;

			case 16: // Pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;

			case 17: // Stop
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			case 18: // Rewind
				if (isPlaylistActive()) {
					// seekTo(0) runs whenever the service uses this playlist, even on another
					// track. The stored 0 goes to the playlist's current item, and the bar is
					// zeroed only when the service is on the shown episode.
					audioService.seekTo(0);

					// Store the rewound position for the current item
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();

							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;

			case 19: // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast" + " Episode", "Play", "Podcast20367");

		return true;
	}

	/**
	 * Sets up the layout, buttons and context menus, and records the track to show. Binding and
	 * most of the display are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20367_activity_title);

		// Inflate episode controls, replacing ViewStub placeholder
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking a
			// new one.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			// A missing inflated view hides the stub so no empty placeholder remains.
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Set up control buttons
		playButton = (ImageButton) findViewById(R.id.play);
		// Both buttons and the row also open the long-press context menu built in
		// onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		// The index is looked up only once, because the field starts at -1.
		if (categoryId == -1) {
			categoryId = ActivityHelper.findActivityIndex(this,
					"com.mivorio.dev430593.app578365.Podcast20367");
		}

		// Restores the index saved in onSaveInstanceState; onStart shows it, since it calls
		// showTrack whenever trackIndex is set.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Only an already loaded playlist takes the track from the launching intent here;
		// otherwise onStart reads TRACK_INDEX from that intent.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast20367_PlaylistManager.getCurrentPlaylist();

				showTrack(track);
			}
		}

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The hardware volume keys then change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with the theme's toolbar text colour; onToolbarSwatchReady may replace it later.
		applyToolbarColor(0xffffffff);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20367_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast" + " Episode";
	}

	/**
	 * finish runs before the default back handling, so the activity is finished whatever the
	 * superclass does.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the track index is saved; the playlist is loaded from the playlist manager again on
		// start.
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	/**
	 * Handles a reused instance. The manager's playlist replaces the current one only when it is
	 * non-null, and a missing TRACK_INDEX (-1) keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast20367_PlaylistManager.getCurrentPlaylist();

			if (playlist != null) {
				this.playlist = playlist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);

			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references are what updateGotoMenuItem, updateMenuItems and onPrepareOptionsMenu
		// toggle later.
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The goto item shows when the service plays this playlist on another track; -1 means the
	 * playlist has no current track. The cache items are also gated by cacheEnabled here, and
	 * Cancel uses isQueuedOrDownloading, so a queued download can be cancelled from this menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackMenuItem.setVisible(isCurrentList && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackMenuItem.setVisible(false);
			}
		}

		if (cacheEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentFile();
			boolean downloadable = false;

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isRemote() &&
					!audioCacheService.isCached(url)) {
				downloadable = true;
			}

			if (downloadMenuItem != null) {
				boolean doShow = downloadable && isDownloadable(url);
				downloadMenuItem.setVisible(doShow);
			}

			if (cancelDownloadMenuItem != null) {
				boolean doShow = downloadable && isQueuedOrDownloading(url);
				cancelDownloadMenuItem.setVisible(doShow);
			}

			if (deleteMenuItem != null) {
				boolean doShow = downloadable && audioCacheService.isCached(getCurrentFile());
				deleteMenuItem.setVisible(doShow);
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}

			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}

			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Preferences and Share build an intent and break to startActivity at the end; every other
	 * handled item returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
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

		case R.id.download: // Download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;

		case R.id.cancel_download: // Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}

			return true;

		case R.id.delete: // Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}

			return true;

		case R.id.rewind: // Rewind
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				// Store the rewound position for the current item
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
				}

				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;

		// Builds "title (album, artist, date) uri" from the parts that are present; for example,
		// title T and album A with no artist or date gives "T (A) uri". With no playlist the
		// activity title is shared; with a playlist but no item the text is empty. An unparsable
		// date is left out.
		case R.id.share:
			String message = "";
			String shareText = getTitle().toString();

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);

				if (currentItem != null) {
					String title = currentItem.title;
					String author = currentItem.album;
					String artist = currentItem.artist;
					String pubDate = currentItem.date;
					boolean showAuthor = author != null && author.length() > 0;
					boolean showArtist = artist != null && artist.length() > 0;
					boolean showPubDate = pubDate != null && pubDate.length() > 0;

					if (showAuthor || showArtist || showPubDate) {
						title += " (";
						Date d;

						if (showAuthor) {
							title += author;
							if (showArtist) {
								title += ", " + artist;
							}

							if (showPubDate) {
								d = DateParser.parse(pubDate);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (showArtist) {
							title += artist;
							if (showPubDate) {
								d = DateParser.parse(pubDate);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (showPubDate) {
							d = DateParser.parse(pubDate);
							if (d != null) {
								title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						title += ")";
					}

					title += " ";
					title += currentItem.uri;
					message = title;
				}

				shareText = message;
			}

			// A plain-text ACTION_SEND intent, wrapped in the listening_to format.
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareText));
			break;

		case R.id.stop: // Stop
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);

		return true;
	}

	/**
	 * The playlist is loaded and the track shown before binding, so onServiceConnected compares
	 * the service against this page's list. The final updateSeekBar returns early while
	 * audioService is still null, which is usual right after a restart; the connection callback
	 * refreshes the bar later.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast20367_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);

					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}

		// Re-read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; startAudioService starts it when
		// playback begins.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, with BIND_IMPORTANT. If it is still
		// bound, its two cache files are reloaded instead.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20367_cache.dat");
		}

		// Each receiver is created once per start; onStop unregisters it and resets the field, so
		// the next start registers a new one.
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

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves cache state first, then releases both bindings and all three receivers, so no callback
	 * updates a stopped page.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The save is requested before the service reference is dropped below; the reference may
		// already be null here.
		AudioCacheService.requestSave(this, audioCacheService);

		// Release all bindings on stop
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next start looks them up again; the button, time and download views stay
		// cached.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * A background of -1 means no swatch colour and leaves the backgrounds alone; the foreground
	 * tint is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColorValue = backgroundColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColorValue);
			}

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColorValue);
			}
		}

		applyToolbarColor(foregroundColor);
	}

	/**
	 * Rebuilt from the current state each time it opens. Nothing is added while the cache is
	 * unbound or there is no playlist.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			String url = getCurrentFile();
			boolean downloadable = false;

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isRemote() &&
					!audioCacheService.isCached(url)) {
				downloadable = true;
			}

			// Remote episodes that are not cached get download, cancel, stream, pause and stop
			// entries; all other episodes get play, pause and stop.
			if (downloadable) {
				if (cacheEnabled && isDownloadable(url)) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play); // Download and play
					addMenuItem(menu, 12, R.string.audio_context_menu_download); // Download
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); // Cancel download
				}

				// Streaming is only offered while the file is not already in use
				boolean enableStream = false;

				String url2 = getCurrentFile();

				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getStatus(url2);

					// Stream is withheld for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and
					// PAUSED; QUEUED, for example, still allows it.
					enableStream = state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING &&
							state != CacheItem.CacheState.PAUSED;
				}

				if (enableStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream); // Stream
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause); // Pause
				}

				if (isPlayingCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop); // Stop
				}
			} else {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play); // Play
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play); // Play
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause); // Pause
					}

					if (isPlayingCurrentTrack() &&
							(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop); // Stop
					}
				}
			}

			// Rewind is offered only when the bar is past 0.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind); // Rewind
				}
			}

			// Cached file can be deleted at any time
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete); // Delete
			}
		}
	}
}
