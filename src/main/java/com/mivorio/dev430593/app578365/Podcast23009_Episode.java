/*
 * Shows one podcast episode from a playlist, with play and pause controls, a seek bar, time
 * labels, a status line, and menus to download, stream, cancel or delete the cached file. onStart
 * binds to AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop unbinds and unregisters them, so either service field may be null at any moment and every
 * path checks it. currentIndex selects the displayed item, and getCurrentUrl derives from it the
 * URI that every broadcast is matched against. Broadcasts and user actions both go through shared
 * helpers such as updateSeekBar, updatePlayControls, updateStatusForState and updateMenuItems,
 * which keep the screen in step with the service and the cache.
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

import com.mivorio.dev430593.app578365.AudioService.PlaybackState;
import com.mivorio.dev430593.app578365.CacheItem.CacheState;

import java.util.Date;

/**
 * Service references, receivers and cached views live only between onStart and onStop; onStop
 * clears them, so code that runs later must look them up or bind again.
 */
public class Podcast23009_Episode extends MivorioActivity {
	private SeekBar seekBar = null;
	/**
	 * Looks up the seek bar on first use and caches it in the field. Several callers call this
	 * only for that side effect and then read the seekBar field directly. onStop nulls the field,
	 * so the next call looks the view up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Asks the cache service for the URL's state and falls back to defaultState when there is no
	 * service or the state is NONE. For example, with the cache service unbound the result is
	 * NONE, so a call with PLAYING returns PLAYING.
	 */
	private CacheState resolveCacheState(String url, CacheState defaultState) {
		CacheState cacheState = audioCacheService != null ?  audioCacheService.getStatus(url) : CacheState.NONE;
		if (cacheState == CacheState.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}
	
	/**
	 * Playlist whose items this screen shows. When it is the same playlist as the service's,
	 * onServiceConnected swaps in the service's own instance.
	 */
	private Playlist playlist;
	/**
	 * Index of the displayed item in playlist. -1 means no track is loaded yet; loadTrack is the
	 * only place that sets a real index.
	 */
	private int currentIndex = -1;
	private boolean shareEnabled=true;
	/**
	 * Set when a bind to AudioService has been asked for but may not have connected yet. Together
	 * with audioBound it keeps onStart and startAudioIntent from binding twice; onStop resets both
	 * flags.
	 */
	private boolean audioStartRequested;
	private boolean audioBound;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Runs the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private TextView currentTimeView;
	/**
	 * Flag flipped by the blinker on each tick to alternate the visibility of the current-time
	 * label.
	 */
	private boolean timeVisible;
	private TextView totalTimeView;
	/**
	 * Looks up and caches the current-time label on first use, and does nothing if the layout has
	 * no such view. startBlink depends on this cache being filled.
	 */
	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(formattedTime);
	}
	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(formattedTime);
	}
	private TextView statusText;
	private void setStatusMessage(String status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(status);
	}
	/**
	 * Returns the URI of the item at currentIndex, or an empty string when there is no playlist or
	 * no item. Receivers compare broadcast URIs with this value, and isCurrentUrl rejects empty
	 * strings, so an empty result never matches a broadcast.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}
	
	/**
	 * Plays with the playerType field as it is at click time, which onStart refreshes from the
	 * podcast preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			playEpisode(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23009");
		}
	};
	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pauseCurrent();
		}
	};
	
	/**
	 * Both listeners are created once. updatePlayControls swaps them on the buttons area so that a
	 * tap anywhere there does what the visible button does.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Play mode used by the play button. STREAM is the default until onStart reads the preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cache-service counterparts of audioStartRequested and audioBound, with the same pairing and
	 * the same reset in onStop.
	 */
	private boolean cacheStartRequested;
	private boolean cacheBound;

	private AudioCacheService audioCacheService;
    private ProgressBar downloadProgress;
	private int swatchColor;

	// Toggles the current time label on and off while playback is not running.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Refreshes the seek bar once a second while the current track is playing.
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Position is copied only when the service is on this playlist and index.
				// Otherwise another track's position would show on this screen.
				if (isPlayingCurrentTrack()) {
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};
    
	/**
	 * Seek-bar position in milliseconds, or 0 if the bar is missing. Play requests send it as
	 * SEEK_TO and store it as the cache progress.
	 */
	private int getSeekPosition() {
		int seekPos = 0;
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}
		return seekPos;
	}
	/**
	 * Shows exactly one of the play and pause buttons, and points the buttons area at the matching
	 * listener. For example, true hides play, shows pause, and makes a tap on the area pause.
	 */
	private void updatePlayControls(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Acts only when the service holds this playlist at currentIndex, so pausing here cannot pause
	 * another screen's track. The cache is marked PAUSED before the PAUSE intent is sent to the
	 * service.
	 */
	private void pauseCurrent() {
		if (audioService != null && playlist != null) {
			boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrackPlaying = isCurrentPlaylistPlaying && audioService.trackIndex == currentIndex;
			if (isCurrentTrackPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
				}
				Intent pauseIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}
	/**
	 * True whenever the service has this playlist at currentIndex, whether it is playing, paused
	 * or stopped. Callers that need actual playback also check isPlaying.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex;
	}
	private CacheState getCacheState(String url) {
		return audioCacheService != null ? audioCacheService.getStatus(url) : CacheState.NONE;
	}
	/**
	 * Matches a non-empty URL against the displayed item's URI. An empty or null URL is never
	 * current.
	 */
	private boolean isCurrentUrl(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Compares the playlist's own current index, the item the service works on, with the displayed
	 * index. A mismatch is what shows the go-to-current-track menu item.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentIndex;
	}
	/**
	 * Reports whether the URL's cache state is DOWNLOADING; without a cache service it returns
	 * false.
	 */
	private boolean isDownloading(String url) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getStatus(url);
			boolean yes = cacheState == CacheState.DOWNLOADING;
			return yes;
		} else {
			return false;
		}
	}
	/**
	 * False without a cache service, and false for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any
	 * other state allows a download, for example NONE, CANCELLED, ERROR or PAUSED.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null)
			return false;
		CacheState cacheState = audioCacheService.getStatus(url);
		boolean isQueued = cacheState == CacheState.QUEUED;
		boolean isDownloading = cacheState == CacheState.DOWNLOADING;
		boolean isDownloaded = cacheState == CacheState.DOWNLOADED;
		boolean isPlaying = cacheState == CacheState.PLAYING;
		boolean canDownload = !isQueued && !isDownloading && !isDownloaded && !isPlaying;
		return canDownload;
	}
	/*
	 * Restores seekbar progress from the audio service if the current track is
	 * loaded there, otherwise from the cache.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylistPlaying = false;
			boolean isCurrentTrackPlaying = false;
			if (playlist != null) {
				isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}
			if (isCurrentPlaylistPlaying) {
				isCurrentTrackPlaying = (audioService.trackIndex == currentIndex);
			}
			final boolean isCurrentTrackPlaying2 = isCurrentTrackPlaying;
			boolean isLoaded = audioService.isPrepared();
			// Duration and position are read from the service only when it reports a prepared
			// player on this track. That path also sets the seek bar's max to the service duration
			// and starts the once-a-second updater if playing.
			if (isLoaded && isCurrentTrackPlaying) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatDurationMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();
				// A duration of zero or less shows 0:00 as the total time.
				setTotalTime(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(seekUpdater, 1000);
			} else {
				// Otherwise the bar takes the progress saved in the cache for the item's URI and
				// keeps the max that loadTrack set from the item's duration.
				AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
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
			// Only drags by the user count. The service is told to seek only when it is on this
			// track, but the cache always stores the new position, so a later play starts there
			// through getSeekPosition. Nothing happens while the audio service is unbound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {}				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean isCurrentPlaylistPlaying = false;
							boolean isCurrentTrackPlaying = false;
							if (playlist != null) {
								isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							}
							if (isCurrentPlaylistPlaying) {
								isCurrentTrackPlaying = audioService.trackIndex == currentIndex;
							}						
							if (isCurrentTrackPlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTime(FormatUtils.formatDurationMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentUrl(), progress);
							}
						}					
					}
				}
			});			
			// Pause is shown only when the service is playing this track; any other playback
			// leaves the play button visible.
			updatePlayControls(audioService.isPlaying() && isCurrentTrackPlaying2);
		}
	}
	/**
	 * Covers the QUEUED state that isDownloading ignores. onPrepareOptionsMenu and the context
	 * menu use this check for their cancel items.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(url);
		return status == CacheState.QUEUED
				|| status == CacheState.DOWNLOADING;
	}
	/**
	 * The binder holds the service through a weak reference. If that reference is already cleared,
	 * the method returns before setting audioBound, so later calls still treat the service as
	 * unbound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			if (audioService == null)
				return;
			audioBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no playlist is given this one, together with player type 2, which
				// the receiver and the no-playlist branch below check.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// When both describe the same playlist, the service's instance is adopted, so
					// its current index and state are shared with this screen.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
					}
					else {
						// A different playlist replaces the service's one only when that one is
						// not preparing, playing or paused, so another screen's active playback is
						// not cut off.
						if (audioPlaylist.state != PlaybackState.Preparing && audioPlaylist.state != PlaybackState.Playing && audioPlaylist.state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				supportInvalidateOptionsMenu();
				// When the service is paused on the displayed item, blinking stops so the paused
				// time stays on screen.
				if (audioService != null && playlist.getCurrentIndex() == currentIndex) {
					if (audioService.playbackState == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// With no playlist of its own yet, the screen adopts the service's playlist if the
				// service uses player type 2 and the playlist records this class by full name or
				// by a name fragment. It then loads the service's current index.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String episodeClass = getClass().getName();
					if (episodeClass.equals(audioPlaylist.className) || episodeClass.contains(audioPlaylist.classNameFragment)) {
						playlist = audioPlaylist;
						loadTrack(playlist.getCurrentIndex());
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
	/**
	 * Each connection selects audio_cache.dat and preloads Podcast23009_cache.dat, the same calls
	 * onStart makes when the service is already bound. Saved progress is restored only when the
	 * service is not on this track, because updateSeekBar has already taken the position from the
	 * service in that case.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast23009_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						if (!isPlayingCurrentTrack())
							restoreProgress(item.uri);
					}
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
	@Override
	protected boolean isParentReachable() {
		return parentAccessChecker.isReachable(this, "material");
	}
	/**
	 * Saves currentIndex under "Track". onCreate reads it back, and onStart then loads that track.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("Track", currentIndex);
    }	
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Shows the go-to item when the playlist is playing and the displayed index differs from its
	 * current index. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean canGoto = audioService != null && currentIndex != -1 && isCurrentPlaylistPlaying() && !isCurrentTrack();
			if (visible != canGoto) {
				gotoCurrentTrackItem.setVisible(canGoto);
				supportInvalidateOptionsMenu();
			}
		}
	}
	private void stopBlink() {
		if (blinker != null)
			blinker.stop();
	}
	/**
	 * Requires the current-time label to be cached already; it starts blinking and makes the label
	 * visible at once.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Sets the bar to 0 and the label to 0:00, but leaves the bar's max unchanged.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);			
		setCurrentTime("0:00");
	}
	/**
	 * A STATE_CHANGED broadcast counts for this screen only when it carries player type 2, the
	 * playlist's current index equals currentIndex, and the broadcast item isSameAs the playlist's
	 * current item. Otherwise the screen falls back to the not-playing look: bar reset, play
	 * button shown, time blinking.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String sPlaybackState = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				boolean isCurrentTrackPlaying = false;
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == currentIndex) {
					isCurrentTrackPlaying = item.isSameAs(playlist.getCurrentItem());
				}
				if (isCurrentTrackPlaying) {
					// Enum valueOf requires the STATE extra to name a PlaybackState constant
					// exactly; a missing or unknown value throws.
					PlaybackState playbackState = PlaybackState.valueOf(sPlaybackState);
					updatePlayControls(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						// While playing, the status shows the cache's own state for the URL when
						// it has one, else PLAYING.
						CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
						updateStatusForState(cacheState);
					}
					else if (playbackState == PlaybackState.Paused) {
						stopBlink();
						updateStatusForState(CacheState.PAUSED);						
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
						updateStatusForState(cacheState);
					} else if (playbackState == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(currentIndex);
							if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
						return;
					}
					if (PlaybackState.valueOf(sPlaybackState) == PlaybackState.Playing)
						updateGotoTrackVisibility();
				} else {
					resetSeekBar();
					updatePlayControls(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (isCurrentUrl(url)) {
					int progress = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(url, progress);
					}
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the now playing text is not shown on this screen
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (trackIndex != currentIndex && isCurrentPlaylistPlaying())
					loadTrack(trackIndex);
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))	 {
				if (audioService != null) {
					updateStatusForState(CacheState.ERROR);
				}
			}
		}
	}
	/**
	 * Download progress, cancel and error broadcasts are handled only when FROM_URI equals the
	 * displayed item's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadedFileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows bytes of total and the progress bar
					// stays visible until the progress reaches the total. For example, 500 of 1000
					// keeps it visible at half, and 1000 of 1000 hides it. With an unknown total
					// only the byte count is shown.
					if (totalBytes > 0) {
						String status = FormatUtils.formatByteProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);
						int sProgress = FormatUtils.toIntChecked(progress);
						int sTotal = FormatUtils.toIntChecked(totalBytes);
				        if (downloadProgress == null)
				                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				        if (downloadProgress != null) {
				            downloadProgress.setMax(sTotal);
				            downloadProgress.setProgress(sProgress);
				            downloadProgress.setVisibility(sProgress < sTotal ? View.VISIBLE : View.GONE);
				        }
					} else {
						String status = FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}
					updateMenuItems();
				}				
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadedFileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUrl())) {
					updateStatusForState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {				
				String downloadedFileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					// A non-empty error message is shown inside the error_message string; an empty
					// or missing one falls back to the ERROR state label.
					if (message != null && message.length() > 0) {
						String status = context.getString(R.string.error_message, message);
						setStatusMessage(status);
					} else {
						updateStatusForState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	/**
	 * Reacts to cache-service broadcasts for the displayed URI, except LOADED, which is matched
	 * against the two cache file names that this screen selects and preloads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String sFilename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (sFilename == null)
					return;
				if (sFilename != null && (sFilename.equals("audio_cache.dat") || sFilename.equals("Podcast23009_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String downloadedFileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String downloadedFileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUrl())) {
					// A finished or already-cached download hides the progress bar, refreshes the
					// menu and shows DOWNLOADED before the cache entry is written.
					hideDownloadProgress();
					updateMenuItems();
					updateStatusForState(CacheState.DOWNLOADED);
					// The service position is stored with the DOWNLOADED state; trackProgress
					// stays -1 only when no audio service is on this track, and then only the state is
					// written.
					if (downloadedFileName != null && audioCacheService != null && playlist != null) {
						int trackProgress = -1;
						if (isPlayingCurrentTrack()) {
							trackProgress = audioService.getPosition();
						}
						if (trackProgress != -1)
							audioCacheService.setStatusProgress(downloadedFileName, trackProgress, CacheState.DOWNLOADED);
						else
							audioCacheService.setStatus(downloadedFileName, CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows the deleted text and a toast, then after durationStatusMessage
				// milliseconds restores the status. It uses PLAYING or PAUSED from the audio
				// service when it is in that state, and otherwise the cache's state for the
				// current URL.
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					    handler.postDelayed(new Runnable() {
					    	@Override
					    	public void run() {
					    		if (audioService != null) {
					    			boolean isPlaying = audioService.isPlaying();
					    			if (isPlaying) {
					        			updateStatusForState(CacheState.PLAYING);
					    			} else {
					    				boolean isPaused = audioService.isPaused();
					    				if (isPaused) {
					    		        	updateStatusForState(CacheState.PAUSED);
					    				} else {
						    				if (audioCacheService != null) {
						        				CacheState status = audioCacheService.getStatus(getCurrentUrl());
						    		        	updateStatusForState(status);
						    				}
					    				}
					    			}
					    		} else {
					    			if (audioCacheService != null) {
					    				CacheState status = audioCacheService.getStatus(getCurrentUrl());
					    		        updateStatusForState(status);
					    			}
					    		}
					    		updateMenuItems();
					    	}
					    }, durationStatusMessage);
					Toast.makeText(Podcast23009_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String downloadedFileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUrl())) {
					updateStatusForState(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {				
				String downloadedFileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						String status = context.getString(R.string.error_message, message);
						setStatusMessage(status);
					} else {
						updateStatusForState(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String downloadedFileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUrl())) {
					String sStatus = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
					if (sStatus != null) {
						CacheState status = CacheState.valueOf(sStatus);
						updateStatusForState(status);
						updateMenuItems();
					}
				}
			}
		}		
	}
	/**
	 * Looks up and caches the download progress bar, then hides it if present.
	 */
	private void hideDownloadProgress() {
        if (downloadProgress == null)
                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
	}
	/**
	 * Recomputes the visibility of the download, cancel and delete items and invalidates the
	 * options menu only if one of them changed. Download needs a remote, uncached item with
	 * canDownload true; cancel needs a remote, uncached item in the DOWNLOADING state.
	 */
	private void updateMenuItems() {
		boolean updateActionBar = false;
		if (audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(currentIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(url);
			if (downloadItem != null) {
				boolean cur = downloadItem.isVisible();
				boolean next = isDownloadable && canDownload(url);
				if (cur != next) {
					downloadItem.setVisible(next);
					updateActionBar = true;				
				}
			}
			if (cancelDownloadItem != null) {
				boolean cur = cancelDownloadItem.isVisible();
				boolean next = isDownloadable && isDownloading(url);
				if (cur != next) {
					cancelDownloadItem.setVisible(next);
					updateActionBar = true;
				}
			}
			if (deleteItem != null) {
				boolean cur = deleteItem.isVisible();
				boolean next = isDownloadable && audioCacheService.isCached(getCurrentUrl());
				if (cur != next) {
					deleteItem.setVisible(next);
					updateActionBar = true;
				}
			}			
		} else {
			// Without a cache service or a playlist, every download-related item is hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					updateActionBar = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					updateActionBar = true;					
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					updateActionBar = true;					
				}
			}
		}
		if (updateActionBar)
			supportInvalidateOptionsMenu();
	}
	/**
	 * Shows the item at trackIndex. An index with no item returns early and leaves currentIndex as
	 * it was. currentIndex is set first because the helpers called later read it through
	 * getCurrentUrl. The last steps restore progress, refresh menus and sync with the service.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		currentIndex = trackIndex;
		String title = item.title;
		String description = item.description;
		String footer = "";
		// A parsable date is shown relative to now with abbreviated units; an unparsable date
		// string is shown as it is.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				footer = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				footer = item.date;
			}
		}
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);
		TextView trackView = (TextView) findViewById(R.id.track_text);
		int currentIndex = this.currentIndex;
		if (currentIndex != -1 && playlist != null) {
			// The position is shown one-based. For example, index 0 in a playlist of 12 items
			// gives x_of_y filled with 1 and 12.
			String trackInfo = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackInfo);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else
			if (trackView != null)
				trackView.setVisibility(View.GONE);
		{
			TextView dateView = (TextView) findViewById(R.id.date_text);
			if (footer != null && footer.length() > 0) {
				if (dateView != null) {
					dateView.setText(footer);
					dateView.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateView != null)
					dateView.setVisibility(View.GONE);
			}
		}
		{
			TextView descriptionView = (TextView) findViewById(R.id.description_text);
			if (descriptionView != null) {
				// A null description is replaced by the no_description string.
				if (description == null)
					description = getString(R.string.no_description);
				descriptionView.setText(description);
			}
		}
		{
			String artistName = "";
			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView) findViewById(R.id.artist_text);
			if (artistName.length() > 0) {				
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(artistName);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}
		}
		updateStatusFor(item.uri);
		// The download progress bar stays visible only while this item's cache state is
		// DOWNLOADING.
		if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// The item duration is in seconds and the bar works in milliseconds, so 90 gives a max of
		// 90000 and a total label formatted from 90.
		if (item.duration > 0) {
			setTotalTime(FormatUtils.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// Runs after setMax, because SeekBar clamps progress to its max and a smaller max left
		// from an earlier track would cut the restored position.
		restoreProgress(item.uri);
		updateGotoTrackVisibility();
		updateMenuItems();
		// Runs after updateStatusFor, so the service's playback state overrides the status taken
		// from the cache.
		syncWithService(); 
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, accentColor) + ")", "Show Track", title);
	}
	/**
	 * Copies the service's overall playback state into the controls and status. Only the Playing
	 * branch, through updateSeekBar, checks whether the service is on this track.
	 */
	private void syncWithService() {
		if (audioService == null)
			return;
		updatePlayControls(audioService.isPlaying());
		PlaybackState state = audioService.getPlaybackState();
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
			updateStatusForState(cacheState);
		}
		else if (state == PlaybackState.Paused) {
			stopBlink();
			updateStatusForState(CacheState.PAUSED);						
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
			updateStatusForState(cacheState);
		} else if (state == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentIndex);
				if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
			return;
		}		
	}
	/**
	 * Applies the cache's saved position for the URL when it is positive. A zero position leaves
	 * the bar as it is.
	 */
	private void restoreProgress(String url) {
		if (audioCacheService != null) {
			int currentPosition = audioCacheService.getProgress(url);
			if (currentPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
				}
			}
		}
	}
	/**
	 * Gates the download, cancel and delete items in onPrepareOptionsMenu and the download entries
	 * in the context menu.
	 */
	private static boolean offlineDownloadsEnabled;
	private void updateStatusFor(String url) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getStatus(url);
			updateStatusForState(cacheState);
		}
	}
	/**
	 * STOPPED and READY clear the status line; every other state shows the label its CacheState
	 * gives.
	 */
	private void updateStatusForState(CacheState cacheState) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
				statusText.setText("");
			else {
				statusText.setText(cacheState.getLabel(this));
			}
		}		
	}
	/**
	 * Picks a path for the current item in this order: a local file or asset plays at once; a live
	 * stream or non-remote item does nothing; a cached item plays; STREAM mode streams; otherwise
	 * the item is downloaded with autoplay. Each play path sends TRACK_INDEX, player type 2 and
	 * SEEK_TO, and stores that seek position in the cache first.
	 */
	private void playEpisode(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(currentIndex))
			return;
		// The service is given this playlist before the PLAY intent, so the TRACK_INDEX sent below
		// refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem audioItem = playlist.getItem(currentIndex);
		if (audioItem == null)
			return;
		if (audioItem.isLocalFile() || audioItem.isAsset()) {
			Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", currentIndex);
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
			if (audioCacheService != null)
				audioCacheService.setProgress(audioItem.uri, seekTo);
			updateStatusForState(CacheState.PLAYING);
			startAudioIntent(playIntent);
			return;
		}
		if (audioItem.type.isLiveStream() || !audioItem.isRemote())
			return;
		if (audioCacheService != null) {
			if (audioCacheService.isCached(audioItem.uri)) {// don't download if already cached
				Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress(audioItem.uri, seekTo);
				// A cached item shows STREAMING only when the service's current item is this URL
				// and the service is streaming it; otherwise it shows PLAYING.
				CacheState cacheState = !(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.PLAYING : CacheState.STREAMING;
				updateStatusForState(cacheState);
				startAudioIntent(playIntent);
				return;
			}			
			if (playerType == PlayerType.STREAM) {
				Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress(audioItem.uri, seekTo);
				// In stream mode the status is STREAMING unless the service is already playing
				// this URL from a local file.
				CacheState cacheState = !(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheState.STREAMING : CacheState.PLAYING;
				updateStatusForState(cacheState);
				startAudioIntent(playIntent);
				return;
			}
			// The download path stops here for items that are queued, downloading, downloaded or
			// playing.
			if (!canDownload(audioItem.uri))
				return;
			String url = audioItem.uri;
			if (url == null || url.length() <= 0)
				return;
			// The seek position is saved before the download starts, so playback after the
			// download can start from the bar's position.
			if (NetworkPolicy.isExternalStorageAvailable()) {
				audioCacheService.setProgress(audioItem.uri, getSeekPosition());
				boolean started = audioCacheService.download(url, true);
				if (!started) {
					Toast.makeText(Podcast23009_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				return;
			} else {
				Toast.makeText(Podcast23009_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Podcast23009_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	/**
	 * -1 means not computed yet; onCreate fills it from findActivityIndex, and loadTrack passes it
	 * to getActivityTitle for analytics.
	 */
	int accentColor = -1;
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast23009_activity_title);
	}
	/**
	 * Always starts the service with the intent. It binds only if not yet bound, and marks the
	 * bind as requested so onStart does not bind again. When already bound it refreshes the seek
	 * bar at once.
	 */
	private void startAudioIntent(Intent audioIntent) {
		startService(audioIntent);
		if (!audioBound) {
			audioStartRequested = true;
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}		
	}
    /**
     * Inflates the episode controls into the music_controls stub, wires the play and pause
     * listeners, and registers the buttons for the context menu. The track itself is loaded in
     * onStart, which reads the index restored here from "Track".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast23009_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the stub's own id on the inflated layout, which onToolbarSwatchReady
            // later finds as music_controls.
            viewStub.setInflatedId(View.NO_ID);
            View viewStubResult = viewStub.inflate();
            if (viewStubResult == null) {
                viewStub.setVisibility(View.GONE);
            } 
        }
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        	registerForContextMenu(buttonsView);
        
        if (accentColor == -1) {
        	accentColor = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast23009"); 
        }
        if (savedInstanceState != null) {
        	currentIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && currentIndex != -1)
        		loadTrack(currentIndex);
        }
        if (playlist != null && currentIndex == -1) {
        	Intent intent = getIntent();
        	if (intent != null) {
            	int track = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast23009_PlaylistManager.getCurrentPlaylist();
            	loadTrack(track);
        	}
        }
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyColors take the text color from the toolbar theme.
		applyColors(-1);
    }
	private static NavigationChecker parentAccessChecker = new NavigationChecker();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static final int durationStatusMessage = 4500;
	/**
	 * A swatch of -1 leaves the backgrounds unchanged; the text color is applied in every case,
	 * and a text color of -1 again means the theme's.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
			LinearLayout headerView = (LinearLayout)findViewById(R.id.episode_header);
			if (headerView != null) {
				headerView.setBackgroundColor(this.swatchColor);
			}
		}
		applyColors(textColor);
	}

	/**
	 * Text color for the controls and labels, kept until applyColors replaces it.
	 */
	private int textColor = 0xdfffffff; 
	/**
	 * Tints the play and pause icons with SRC_IN and colors the time, status, track and date
	 * labels. If the toolbar theme attribute resolves to 0, the previous color is kept.
	 */
	private void applyColors(int textColor) {
		// -1 takes the text color from the toolbar theme
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.textColor = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
			}
		} else {
			this.textColor = textColor;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(this.textColor);
		}
		TextView status_text = (TextView) findViewById(R.id.status_text);
		if (status_text != null) {
			status_text.setTextColor(this.textColor);
		}
		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(this.textColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.textColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.textColor);
		}		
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
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
    /**
     * Keeps references to the go-to, download, cancel and delete items so the visibility helpers
     * can toggle them later. When sharing is enabled the share item is always shown as an action
     * with the share icon; otherwise it is removed.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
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
	 * The go-to item is shown when the service holds this playlist and its current index is set
	 * and differs from the displayed one. For example, with the service on index 3 and the screen
	 * on 5, it is shown.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoCurrentTrackItem != null) {
    		if (playlist == null || audioService == null) {
    			gotoCurrentTrackItem.setVisible(false);
    		} else {
    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();
    			gotoCurrentTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != this.currentIndex);    			
    		}
    	}
    	if (offlineDownloadsEnabled && audioCacheService != null && playlist != null) {
    		String url = getCurrentUrl();
			AudioItem item = playlist.getItem(currentIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(url);
    		if (downloadItem != null) {
    			downloadItem.setVisible(isDownloadable && canDownload(url));
    		}
    		if (cancelDownloadItem != null) {
    			// Here cancel also covers QUEUED, unlike updateMenuItems, which checks only
    			// DOWNLOADING.
    			cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(isDownloadable && audioCacheService.isCached(getCurrentUrl()));
    		}
    	} else {
    		if (downloadItem != null)
    			downloadItem.setVisible(false);
    		if (cancelDownloadItem != null)
    			cancelDownloadItem.setVisible(false);
    		if (deleteItem != null)
    			deleteItem.setVisible(false);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
	/**
	 * Adds the item only if the menu has no item with that id, so repeated calls do not create
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuStringId) {
		if (menu.findItem(menuItemId) == null)
			menu.add(0, menuItemId, 0, menuStringId);	    		
	}
	/**
	 * Builds the menu only when the cache service is bound and a playlist is loaded. Items that
	 * are local, missing or cached get play, pause and stop; remote uncached items get download,
	 * cancel, stream, pause and stop. Rewind appears for a positive bar position and delete for a
	 * cached file.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	if (menu == null) return;
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	if (audioCacheService != null && playlist != null) {
    		AudioItem item = playlist.getItem(currentIndex);
    		if (item == null || !item.isRemote() || audioCacheService.isCached(getCurrentUrl())) {
    			if (audioService == null) {
	    			if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
	    				addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
    			} else {
	    			if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
	    				addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
	    			if (isPlayingCurrentTrack() && audioService.isPlaying())
	    				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
	    			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
	    				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
    			}
    		} else {
    			if (offlineDownloadsEnabled && canDownload(getCurrentUrl())) {
    				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
    				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
    			}
    			if (isQueuedOrDownloading(getCurrentUrl())) {
    				addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
    			}
				String url = getCurrentUrl();
				CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(url) : null;
				// Stream is offered only when the cache is not already streaming, downloading,
				// holding, playing or pausing this URL. For example, NONE or CANCELLED offers it,
				// while DOWNLOADING does not.
				boolean isStreamable = audioCacheService != null
						&& cacheState != CacheState.STREAMING
						&& cacheState != CacheState.DOWNLOADING
						&& cacheState != CacheState.DOWNLOADED
						&& cacheState != CacheState.PLAYING
						&& cacheState != CacheState.PAUSED;
    			if (isStreamable) {
    				addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
    			}
    			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
    				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
    			}
    			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
    				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
    		}
    		if (seekBar != null) {
        		if (seekBar.getProgress() > 0)
        			addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
    		}
    		if (audioCacheService.isCached(getCurrentUrl()))
    			addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);        		
        }
  }
	/**
	 * Context-menu item ids, matched in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    @Override
	protected boolean isDetailActivity() {
    	return true;
    }
    /**
     * Delete and download call the cache service when it is bound, and otherwise start it with an
     * intent carrying FROM_URI. Cancel works only while the service is bound.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
  	 switch (item.getItemId()) {
  		case R.id.delete:{
  			if (audioCacheService != null) {
  				audioCacheService.deleteCachedFile(getCurrentUrl());
  			} else {
  				Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
  				deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
  				startService(deleteIntent);
  			}
  		} 		
  		return true;
  		case R.id.cancel_download:{
  			if (audioCacheService != null) {
  				audioCacheService.cancelDownload(getCurrentUrl());
  			}
  		}
  		return true;  		
  		case R.id.download:{
  			if (audioCacheService != null) {
  				audioCacheService.download(getCurrentUrl(), false);
  			} else {
  				Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
  				downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
  				downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
  				startService(downloadIntent);
  			}
  		} 		
  		return true;
    	// Loads the playlist's current index. A toast reports either no current track or no
    	// playlist.
    	case R.id.goto_current_track:
    		int errorMessage = -1;
    		if (playlist != null) {
    			int index = playlist.getCurrentIndex();
    			if (index != -1)
    				loadTrack(index);
    			else
    				errorMessage = R.string.no_current_track;
    		} else {
    			errorMessage = R.string.error_no_playlist;
    		}
    		if (errorMessage != -1)
    			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    		return true;
      case R.id.stop:
    		if (isCurrentPlaylistPlaying()) {
    			Intent stopIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);	              			
    		}
    		return true;
    	// Seeks the service to 0 when this playlist is playing. The cache progress is cleared for
    	// the playlist's current item, and the bar is reset only if that item is the displayed
    	// one.
    	case R.id.rewind:
    		if (isCurrentPlaylistPlaying()) {
    			audioService.seekTo(0);
    			if (audioCacheService != null && playlist != null) {
    				AudioItem playItem = playlist.getCurrentItem();
    				if (playItem != null)
    					audioCacheService.setProgress(playItem.uri, 0);
    			}
    			if (getSeekBar() != null) {
    				if (isPlayingCurrentTrack()) {
        				seekBar.setProgress(0);
        				setCurrentTime("0:00");        				
    				}
    			}
    		}
    		return true;
    	case R.id.preferences: {
    			Intent intent = new Intent(Podcast23009_Episode.this, PodcastPreferences.class);
	    		startActivity(intent);
    		}
    		return true;
    	case R.id.share:
	    	{
	    		// Without a playlist the shared text is the activity title.
	    		String track_info = getTitle().toString();
	    		if (playlist != null) {
	    			track_info = "";
	    			AudioItem audioItem = playlist.getItem(currentIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						// Artist, album and date go in parentheses after the title, separated by
						// commas, and the URI follows after a space. For example, title Ep with
						// artist A and album B gives "Ep (A, B) " followed by the URI. A date that
						// does not parse is left out.
						if (hasArtist || hasAlbum || hasDate) {
							title = title + " (";
							if (hasArtist) {
								title = title + artist;
								if (hasAlbum)
									title = title + ", " + album;
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										title = title + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);									
								}
							} else if (hasAlbum) {
								title = title + album;
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										title = title + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);									
								}
							} else if (hasDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null)
									title = title + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title = title + ")";
						}
						title = title + " ";
						track_info = title + audioItem.uri;
					}
	    		}
	
	    		Intent shareIntent = new Intent(Intent.ACTION_SEND); 
	    		shareIntent.setType("text/plain"); 
	    		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, track_info));
	    			      		
	    		startActivity(shareIntent); 
	    	}    		
  		return true;
  	 default:
  		return super.onOptionsItemSelected(item);
  	 }
  }
    /**
     * Download-and-play builds a PendingIntent for this playlist and index with a fresh request
     * code and hands it to the download, either directly or as AUTOPLAY_INTENT with AUTOPLAY true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent intent;
    	switch (item.getItemId()) {
    	 case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
    		 if (playlist != null) {
    			 AudioItem audioItem = playlist.getItem(currentIndex);
    			 if (audioItem != null) {
					 String title = audioItem.title;
    				 int requestCode = RequestCodes.next();
				 	 PendingIntent playIntent = Podcast23009.buildPlayPendingIntent(this, playlist, currentIndex, title, requestCode);
				 	 if (audioCacheService != null) {
				 		audioCacheService.downloadFile(getCurrentUrl(), false, true, playIntent);
				 	 } else {
    					 Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    					 downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
    					 downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
    					 downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
    					 startService(downloadIntent);
				 	 }
				 	 getActivityTitleForAnalytics();
				 	 Analytics.trackEvent("Podcast Episode", "Play", "Podcast23009");
    			 }
    		 }
    		 return true;
    	 case CONTEXT_MENU_PLAY:
    	 case CONTEXT_MENU_STREAM:
         // Play uses the preferred mode from playerType; stream forces STREAM.
         if (item.getItemId() == CONTEXT_MENU_PLAY) {
        	 PlayerType playerType = this.playerType;
    		 playEpisode(playerType);
         } else {
        	 playEpisode(PlayerType.STREAM);
         }
         getActivityTitleForAnalytics();
		 Analytics.trackEvent("Podcast Episode", "Play", "Podcast23009");
		 return true;
    	 case CONTEXT_MENU_PAUSE:
    		 // Pause is sent only when the service is on the displayed track.
    		 if (isPlayingCurrentTrack()) {
     			 pauseCurrent();
    		 }
            return true;
    	 case CONTEXT_MENU_STOP:
    		 if (isCurrentPlaylistPlaying()) {
    			 intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    			 startService(intent);
    		 }
    		 return true;
    	 case CONTEXT_MENU_REWIND:
    		 // Same steps as the options-menu rewind.
    		 if (isCurrentPlaylistPlaying()) {
      			 audioService.seekTo(0);
       			 if (audioCacheService != null && playlist != null) {
       				 AudioItem playItem = playlist.getCurrentItem();
       				 if (playItem != null)
       					 audioCacheService.setProgress(playItem.uri, 0);
       			 }
       			 if (getSeekBar() != null) {
       				 if (isPlayingCurrentTrack()) {
           				seekBar.setProgress(0);
           				setCurrentTime("0:00");        				
       				 }
       			 }    			 
    		 }
    		 return true;
    	 case CONTEXT_MENU_DELETE:
    		 if (audioCacheService != null) {
	        	 audioCacheService.deleteCachedFile(getCurrentUrl());
	    		} else {
	        		intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        		intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
	        		startService(intent);
	    		}
    		 return true;
    	 case CONTEXT_MENU_DOWNLOAD:
    		 if (audioCacheService != null) {
     	        	audioCacheService.download(getCurrentUrl(), false);
     	    		} else {
     	    			intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
     	    			intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
     	    			intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
     	    			startService(intent);
     	    		}
    		 return true;
    	 case CONTEXT_MENU_CANCEL_DOWNLOAD:
    		 if (audioCacheService != null) {  	        	
     	        	audioCacheService.cancelDownload(getCurrentUrl());
     	    		}
    		 return true;
         }
    	 return super.onContextItemSelected(item);
     }
    /**
     * Switches to the playlist manager's current playlist if there is one, and loads the track
     * named by the TRACK_INDEX extra when it is not -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
        	setIntent(intent);
        	Playlist playlist2 = Podcast23009_PlaylistManager.getCurrentPlaylist();
        	if (playlist2 != null)
        		playlist = playlist2;
        	int track = intent.getIntExtra("TRACK_INDEX", -1);
        	if (track != -1)
        		loadTrack(track);
        }
    }
    /**
     * Loads the saved or requested track, reads the play mode, binds the audio service and starts
     * and binds the cache service once per start, registers the receivers, then syncs the seek
     * bar. updateSeekBar does nothing until the audio service connects, and the connection
     * callback calls it again.
     */
    @Override
    public void onStart() {
    	super.onStart();
        if (playlist == null)
        	playlist = Podcast23009_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
    		if (currentIndex != -1)
    			loadTrack(currentIndex);
    		else {
        		Intent intent = getIntent();
        		if (intent != null) {
	            	int intentTrack = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (intentTrack != -1)
	            		loadTrack(intentTrack);
        		}
    		}
        }
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, with BIND_AUTO_CREATE; startService is called
        // later by startAudioIntent when playback is requested.
        if (!audioBound && !audioStartRequested) {
        	audioStartRequested = true;
	        Intent audioStartIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioStartIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
	        bindService(audioStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// When the cache service is already bound, the same cache files are selected again as
			// in its connection callback.
			if (cacheBound && audioCacheService != null) {
	    		audioCacheService.switchFile("audio_cache.dat");
	    		audioCacheService.preloadFile("Podcast23009_cache.dat");
			}
				
		}
		// Each receiver is registered only if its field is null, and onStop nulls the fields after
		// unregistering, so each start registers one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");			
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
        updateSeekBar();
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
    public void onPause() {
         super.onPause();
    }
    /**
     * Asks the cache service to save before unbinding, while its reference is still held. Services
     * are unbound when a bind was only requested as well, and both flags are reset so the next
     * onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioBound || audioStartRequested) {
        	unbindService(audioServiceConnection);
        	audioBound = false;
        	audioStartRequested = false;
        	audioService = null;
        }  
        if (cacheBound || cacheStartRequested) {
        	unbindService(cacheServiceConnection);
        	cacheBound = false;
        	cacheStartRequested = false;
        	audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}	
		// Cached views are dropped so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
    }
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
