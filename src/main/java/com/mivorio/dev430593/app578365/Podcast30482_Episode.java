/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete its audio. While started, the screen binds two services, one for playback and
 * one for the audio cache, and keeps references to both. Most methods check those references for
 * null because either service may be unbound at any moment. Three local broadcast receivers turn
 * service events into seek bar, play/pause button, status text and menu updates, and each drops
 * events that are not about the episode at trackIndex. Playback requests reach the service as
 * intents that carry the track index, a player type of 2 and the seek bar position.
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
 * Detail screen for a single episode. Playlist, trackIndex and the lazily found views are shared
 * by every handler below, so any change to how trackIndex is set affects status filtering, menus
 * and playback at once.
 */
public class Podcast30482_Episode extends MivorioActivity {
	
	/**
	 * Static, so every instance of this screen reads the same value; it gates the download entries
	 * in onCreateContextMenu and the cache items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled;

	/**
	 * Attached to the pause button in onCreate, and set on the buttons container by
	 * updatePlayPauseButtons while the shown track is playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Plays with playerType, which onStart reads from the podcast preferences, so a plain tap
	 * follows the default play mode; context item 14 forces streaming instead.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playerType);
			// Record that the user has clicked the "Play" button.
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast30482");
		}
	}

	/**
	 * Handles playback service broadcasts. It is registered in onStart and unregistered in onStop,
	 * so it only updates the screen while it is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change updates this screen only for player type 2, when the playlist's
            // current index is the shown track and the broadcast item matches the playlist's
            // current item; any other state change resets the controls to idle.
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null &&
                        item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // The buttons show pause only for Playing; every other state, including
                    // Preparing, shows the play button.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updatePlayPauseButtons(true);
                    } else {
                        updatePlayPauseButtons(false);
                    }
                    // Playing resyncs the seek bar, which also restarts the one-second position
                    // updater. The status prefers any cache status over PLAYING, so a downloaded
                    // file shows its DOWNLOADED label while it plays.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        startBlinking();
                        String fileName = getCurrentFileName();
                        CacheItem.CacheState state2 = resolveCacheState(fileName, CacheItem.CacheState.PLAYING);
                        updateStatusText(state2);
                        updateGoToTrackItem();
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        // stopBlinking starts the blinker, whose runnable from onCreate toggles
                        // the current time text, so the time flashes while paused.
                        stopBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        // Stopped puts the bar back at 0:00. With no cache status the fallback is
                        // STOPPED, which updateStatusText renders as empty text.
                        resetSeekBar();
                        startBlinking();
                        String fileName = getCurrentFileName();
                        CacheItem.CacheState state2 = resolveCacheState(fileName, CacheItem.CacheState.STOPPED);
                        updateStatusText(state2);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        // The buffering message appears only for a remote item that is not cached;
                        // local or cached items keep the previous status while preparing.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null && item2.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item2.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    // The state belongs to another player or track, so this screen's controls are
                    // shown as idle.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive with the file URI; only those for the shown item move the bar.
                // Example: pos 125000 sets the bar to 125000 and the time text to
                // formatDurationMillis(125000).
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int pos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatDurationMillis(pos));
                    }
                    if (audioCacheService != null) {
                        // Storing the position in the cache lets restoreSeekProgress and
                        // syncSeekBar resume from it after the screen is rebuilt.
                        audioCacheService.setProgress(fileName, pos);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // The default of -1 leaves trackIndex alone, because showTrack returns when the
                // playlist has no item at that index.
                int index = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                // The screen follows the service to the new track only while both use the same
                // playlist, so browsing another podcast's episode is not replaced.
                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // Errors are only shown while the playback service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
		}
	}

	/**
	 * Handles the file downloader's progress, cancel and error broadcasts. Each branch first drops
	 * broadcasts whose FROM_URI is empty or names another episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                // getCurrentFileName returns empty text when no item is shown, and empty URIs are
                // rejected first, so with no track nothing matches.
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    return;
                }
                long bytesReceived = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0L);
                // With a known total the status shows both sizes and the progress bar tracks them.
                // Example: 250 of 1000 bytes gives max 1000, progress 250 and a visible bar; 1000
                // of 1000 hides it.
                if (totalBytes > 0) {
                    setStatusMessage(FormatUtils.formatByteProgress(context, bytesReceived, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    int received = FormatUtils.toIntChecked(bytesReceived);
                    int total = FormatUtils.toIntChecked(totalBytes);
                    if (downloadProgress == null) {
                        // The bar is looked up on first use, and the lookup is retried until it is
                        // found.
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(total);
                        downloadProgress.setProgress(received);
                        downloadProgress.setVisibility(received < total ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // When the total is zero or unknown, only the received byte count is shown and
                    // the bar is left as it is.
                    setStatusMessage(FormatUtils.formatBytes(context, bytesReceived, context.getString(R.string.downloading_x_bytesize)));
                }
                // Called on every progress broadcast; updateCacheMenuItems invalidates the menu
                // only when a visibility really changes.
                updateCacheMenuItems();
            } else {
                if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                    if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                        return;
                    }
                    // A cancelled download shows the CANCELLED label and removes the progress bar.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                    if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                        return;
                    }
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    // A non-empty error message from the extra is shown inside the error_message
                    // format; otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
		}
	}

	/**
	 * Handles the audio cache service's broadcasts about cache files and per-episode download
	 * state. Apart from LOADED, every branch acts only for the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // These two names are the files the cache service is told to switch to and preload
                // in cacheConnection and onStart.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast30482_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    return;
                }
                // Once the file is in the cache, the progress bar goes away, the download items
                // are recomputed and the status reads DOWNLOADED.
                hideDownloadProgress();
                updateCacheMenuItems();
                updateStatusText(CacheItem.CacheState.DOWNLOADED);
                if (fromUri != null && audioCacheService != null) {
                    if (playlist != null) {
                        // -1 means no position is available because the audio service is not
                        // bound or on another track. In that case only the status is stored and the previous progress
                        // stays.
                        int positionMs = -1;
                        // A live position is only taken when the service holds this playlist at
                        // the shown track; otherwise positionMs stays -1.
                        if (isCurrentPlaying()) {
                            positionMs = audioService.getPosition();
                        }
                        if (positionMs != -1) {
                            // Example: downloaded while the service is at 42000 ms on this track
                            // stores progress 42000 together with DOWNLOADED.
                            audioCacheService.setStatusProgress(fromUri, positionMs, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A file that was already cached is handled exactly like a finished download.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    return;
                }
                hideDownloadProgress();
                updateCacheMenuItems();
                updateStatusText(CacheItem.CacheState.DOWNLOADED);
                if (fromUri != null && audioCacheService != null) {
                    if (playlist != null) {
                        int positionMs = -1;
                        if (isCurrentPlaying()) {
                            positionMs = audioService.getPosition();
                        }
                        if (positionMs != -1) {
                            audioCacheService.setStatusProgress(fromUri, positionMs, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                    // Deletions of other episodes fall through to the return below, so the later
                    // branches are never tested for a DELETED action.
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // After 4500 ms the deleted message is replaced by the normal status:
                            // PLAYING or PAUSED from the service, else the cache status. The
                            // services are read when the runnable runs, so both null checks are
                            // needed; if both are unbound only the menu is refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast appears at once, while the status line shows the deleted
                        // message until the delayed refresh.
                        Toast.makeText(Podcast30482_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        return;
                    }
                    return;
                }
                // A cancelled cache download shows CANCELLED and refreshes the menu, but unlike
                // the downloader branch it leaves the progress bar visible.
                if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                    if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                        return;
                    }
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // Unlike the other branches, a status change names its file in the FILE extra.
                    // The status text must be a CacheState constant name, since valueOf converts
                    // it.
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                        String status = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                            updateStatusText(cacheState);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
		}
	}
	
	/**
	 * Runs when the playback service bind completes or drops. It reconciles this screen's playlist
	 * with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
            // The service comes from the binder's reference; when that yields null, the method
            // returns and audioServiceBound stays false.
            audioService = (AudioService) ((WeakBinder) binder).reference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Sync first so the bar shows the live position as soon as the service is known.
            syncSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same playlist, the service's instance is adopted so that the current
                    // index and state read later come from the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // A service with no playlist, or an empty one, gets this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-track item depends on the service, so the menu is rebuilt now that it
                // is bound.
                supportInvalidateOptionsMenu();
                // When the service is paused on this very item, the blinker is started to show the
                // paused time.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Without its own playlist, the screen adopts the service's playlist only if it
                // belongs to player type 2 and names this screen's class, exactly or through the
                // class name fragment. It then shows that playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String className = Podcast30482_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.className) ||
                            className.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			// The reference is dropped so that null checks elsewhere treat the service as gone.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// The bound flag is set even when the reference yields null; the work below runs only
			// with a live service.
			audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Switching to the shared cache file and preloading this podcast's file makes a
				// LOADED broadcast for either name refresh the menu.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast30482_cache.dat");
				if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);
						boolean matching = false;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							// Saved progress is restored only when the service is not on this
							// playlist and track, so the live position set by syncSeekBar is not
							// overwritten.
							if (playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex) {
								matching = true;
							}
						}
						if (!matching) {
							restoreSeekProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Receivers are created and registered in onStart and set back to null in onStop; null means
	 * not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Static checker shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.NavigationChecker parentAccessChecker = new MivorioActivity.NavigationChecker();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set only in onServiceConnected once a live service reference is found.
	 */
	private boolean audioServiceBound;
	/**
	 * Set when a bind is requested and before it completes, so onStart and startAudioIntent do not
	 * bind twice.
	 */
	private boolean audioServiceBinding;
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service is started and bound in onStart; onStop clears it together with
	 * cacheServiceBound.
	 */
	private boolean cacheServiceStarted;

	/**
	 * -1 until onCreate finds this podcast's activity index by class name.
	 */
	int podcastId = -1;
	private Playlist playlist;
	/**
	 * -1 means no episode is shown; the value is saved under "Track" and restored in onCreate.
	 */
	private int trackIndex = -1;

	/**
	 * Replaced by applyColorTheme, which onCreate calls with -1 and onToolbarSwatchReady calls
	 * with the body text color.
	 */
	private int toolbarTint = -536870913;
	/**
	 * Flipped on each blinker tick, so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeText;

	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Found lazily by the download progress handler and by hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;

	private boolean showShareItem = false;

	private int toolbarSwatchColor;

	/**
	 * Default set here; onStart replaces it with the preferred play mode each time the screen
	 * starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private Blinker blinker;
	/**
	 * Created with the activity on the main thread, so the delayed DELETED refresh runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;

	/**
	 * Polls the service for its position once a second while it plays. Each run posts itself
	 * again, so the chain ends on its own once playback stops.
	 */
	private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			// When the service is neither playing nor paused, the method returns without
			// rescheduling.
			if (!audioService.isPlaying() && !audioService.isPaused()) {
				return;
			}
			boolean matching = false;
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex) {
					matching = true;
				}
			}
			// The bar moves only when the service is on this playlist and track. A position of
			// zero or less shows 0:00.
			if (matching) {
				int position = audioService.getPosition();
				if (position > 0) {
                    seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    seekBar.setProgress(0);
					setCurrentTime("0:00");
                }
			}
			// The next run is still scheduled while the service plays another track, so polling
			// continues until playback stops.
			if (audioService.isPlaying()) {
                seekBar.postDelayed(seekProgressUpdater, 1000L);
            }
		}
	};

	/**
	 * Context menus can be rebuilt for the same menu; looking up the id first keeps each entry
	 * from being added twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu contextMenu, int itemId, int titleId) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Applies one tint to the play and pause icons and to the time, status, track counter and date
	 * texts.
	 */
	private void applyColorTheme(int tint) {
		// -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0, the
		// previous toolbarTint is kept.
		if (tint == -1) {
			int toolbarAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarAttr != 0) {
				int color = ThemeUtils.getToolbarTextColor(this, toolbarAttr);
				toolbarTint = color;
			}
		} else {
			toolbarTint = tint;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps each icon's shape and replaces its colour with the tint.
			play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(toolbarTint);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarTint);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarTint);
		}
		TextView contentTrackText = (TextView) findViewById(R.id.track_text);
		if (contentTrackText != null) {
			contentTrackText.setTextColor(toolbarTint);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarTint);
		}
	}

	/**
	 * Starting the service before binding lets it keep running after this screen unbinds in
	 * onStop.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		// When the service is already bound, no connection callback will come, so the seek bar is
		// synced here instead.
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	/**
	 * Stops the blinker and forces the time text visible, so a tick cannot leave it hidden.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Points the seek bar at the service's live position when the service is on this track, and at
	 * the cached saved progress otherwise. It also installs the drag listener and sets the
	 * play/pause buttons.
	 */
	private void syncSeekBar() {
		// The bar is looked up again on every call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean matching = false;
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					matching = true;
				}
			}
			boolean trackMatching = false;
			if (audioService.trackIndex == trackIndex) {
				trackMatching = true;
			}
			// Live data is used only when the service is prepared on the same playlist and on the
			// shown track.
			if (audioService.isPrepared() && matching && trackMatching) {
				// The service duration is in milliseconds, the same scale as the positions set on
				// the bar.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
                    seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				} else {
                    seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(duration));
                } else {
					setTotalTime("0:00");
                }
				// The one-second updater only runs while audio is actually playing.
				if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekProgressUpdater, 1000L);
                }
			} else {
                AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
                }
				// Without the cache service or an item, the bar goes to 0 and the time text keeps
				// its value.
				if (audioCacheService == null || item == null) {
                    seekBar.setProgress(0);
                } else {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
                        seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
					} else {
                        seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			// The listener is installed again on each sync and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act; progress set from code passes fromUser false, so live
					// updates do not seek the service back.
					if (fromUser && audioService != null) {
						boolean matching = false;
						if (playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex) {
								matching = true;
							}
						}
						// The service seeks only when it is on this playlist and track. In any
						// case the time text and the cached progress follow the drag, so the next
						// Play starts there through getSeekPosition.
						if (matching) {
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
						if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			boolean playing = false;
			// Pause is shown only when the service is playing the exact shown track.
			if (audioService.isPlaying() && matching && trackMatching) {
				playing = true;
			}
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Switches between the play and pause buttons and sets the matching listener on the buttons
	 * container, so tapping the container toggles playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Any cache status other than NONE wins over the fallback. Example: a cached file that is
	 * playing shows DOWNLOADED rather than PLAYING; an uncached one shows the fallback PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(fileName);
		}
		if (state != CacheItem.CacheState.NONE) {
			return state;
        }
		return fallbackState;
	}

	/**
	 * The lazy lookup recovers the bar after onStop has cleared it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
		return seekBar;
	}

	/**
	 * Shows the item at index and makes it the current track. Indexes with no item are ignored and
	 * trackIndex stays unchanged.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
        }
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
        }
		// trackIndex is set before anything else because getCurrentFileName and the status and
		// menu helpers called below read it.
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String dateText = "";
		// A parsable date becomes relative text compared with now; a date that cannot be parsed is
		// shown as stored.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				// 60000 ms is a one-minute minimum resolution, so times closer than a minute are
				// not shown in seconds.
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
            } else {
				dateText = item.date;
            }
		}
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
        }
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The counter is one-based: trackIndex 0 in a five-item playlist passes 1 and 5 to the
			// x_of_y string.
			String counterText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(counterText);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
        }
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else if (dateTextView != null) {
			dateTextView.setVisibility(View.GONE);
        }
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description is replaced by the no_description string.
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
            }
			if (artistLine != null){
				artistLine.setVisibility(View.VISIBLE);
            }
			if (artistText != null) {
				artistText.setText(artist);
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
		refreshStatus(item.uri);
		// A bar left from another episode is hidden unless this file is downloading.
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
        }
		// The item duration is multiplied by 1000 to put the bar on the millisecond scale of the
		// service positions; 90 gives a max of 90000. The max is set before progress is restored
		// because SeekBar clamps progress to its max.
		if (item.duration > 0) {
			setTotalTime(FormatUtils.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration*1000);
            }
		}

		restoreSeekProgress(item.uri);
		updateGoToTrackItem();
		updateCacheMenuItems();
		// Done last so that live service state overrides the cache status set above.
		refreshPlaybackState();
		getActivityTitleForAnalytics();
		String activityName = ActivityHelper.getActivityTitle(this, podcastId);
		// The category embeds the podcast activity title looked up by podcastId.
		String analyticsCategory = "Podcast (" + activityName + ")"; // "Podcast ([activity title])"
		Analytics.trackEvent(analyticsCategory, "Show Track", title);
	}

	/**
	 * Pauses only when the service holds this playlist at the shown track, and marks the file
	 * PAUSED in the cache before the intent goes out.
	 */
	private void pausePlayback() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex) {
				playing = true;
            }
		}
		if (playing) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
	}

	/**
	 * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
		return 0;
	}

	/**
	 * Chooses how to play the shown track: local and asset files play directly, cached remote
	 * files play from the cache, STREAM mode streams, and other modes start a download. An invalid
	 * index or missing item does nothing.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist is handed to the service first so that the track index in the
				// intent refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					// The seek bar position becomes the start point and is saved as progress.
					// Example: a bar at 65000 sends SEEK_TO 65000.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					updateStatusText(CacheItem.CacheState.PLAYING);
					startAudioIntent(intent);
					return;
				}
				// Live streams, and items that are neither local, asset nor remote, are not
				// started here.
				if (item.type.isLiveStream() || !item.isRemote()) {
                    return;
                }
				if (audioCacheService != null) {
					if (audioCacheService.isCached(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
						if (audioService != null) {
                            AudioItem serviceItem = audioService.getCurrentItem();
							String serviceFile = serviceItem.uri;
							// If the service is already streaming this same file, the status says
							// STREAMING instead of PLAYING.
							if (isCurrentFile(serviceFile) && audioService.isStreaming()) {
								state = CacheItem.CacheState.STREAMING;
                            }
                        }
						updateStatusText(state);
						startAudioIntent(intent);
						return;
					}
					if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
						if (audioService != null) {
                            AudioItem serviceItem = audioService.getCurrentItem();
							String serviceFile = serviceItem.uri;
							// If the service is already playing this file from a local copy, the
							// status says PLAYING instead of STREAMING.
							if (isCurrentFile(serviceFile) && audioService.isPlayingLocalFile()) {
								state = CacheItem.CacheState.PLAYING;
                            }
                        }
						updateStatusText(state);
						startAudioIntent(intent);
						return;
					}
					// In other play modes the file is downloaded instead, but only when its cache
					// state allows it.
					if (isDownloadable(item.uri)) {
						String fromUri = item.uri;
						if (fromUri != null && fromUri.length() > 0) {
							// When NetworkPolicy.isAvailable() is false, the storage-unavailable
							// toast is shown and no download is attempted.
							if (NetworkPolicy.isAvailable()) {
								audioCacheService.setProgress(item.uri, getSeekPosition());
								boolean started = audioCacheService.download(fromUri, true);
								// A download the cache service reports as not started gets an
								// error toast.
								if (!started) {
                                    Toast.makeText(Podcast30482_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
								return;
							}
							Toast.makeText(Podcast30482_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
						return;
					}
					return;
				}
				// Remote, non-live items need the cache service; when it is unbound the user sees
				// this toast.
				Toast.makeText(Podcast30482_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * True for QUEUED or DOWNLOADING; false when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(fileName);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		return false;
	}

	/**
	 * Any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable,
	 * including NONE, ERROR and CANCELLED; false when the cache service is unbound.
	 */
	private boolean isDownloadable(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(fileName);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
			return false;
		}
		return true;
	}

	/**
	 * Narrower than isQueuedOrDownloading: QUEUED returns false here. updateCacheMenuItems uses
	 * this one, while onPrepareOptionsMenu uses the wider check.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(fileName);
		if (state == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		return false;
	}

	/**
	 * Compares with the playlist's own current index; once the service's playlist is adopted, that
	 * index is the service's.
	 */
	private boolean isCurrentTrack() {
		if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
			return true;
		}
		return false;
	}

	/**
	 * True when the service holds the same playlist, whatever track or state.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist)) {
				return true;
            }
		}
		return false;
	}

	/**
	 * True when the service holds the same playlist at the shown track index, whether or not audio
	 * is playing.
	 */
	private boolean isCurrentPlaying() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex) {
				return true;
            }
		}
		return false;
	}

	/**
	 * Empty or null names never match, even though getCurrentFileName returns empty text with no
	 * track.
	 */
	private boolean isCurrentFile(String fileName) {
		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
			return true;
        }
		return false;
	}

	/**
	 * Returns the shown item's URI, which serves as the file key for every cache call, or empty
	 * text when no item is shown.
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
                return item.uri;
            }
		}
		return "";
	}

	/**
	 * Reports NONE when the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String fileName) {
		if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        }
		return CacheItem.CacheState.NONE;
	}

	/**
	 * The time text is reset even if the bar cannot be found.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
        }
		if (currentTimeText != null) {
			currentTimeText.setText(time);
        }
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
        }
		if (totalTimeText != null) {
			totalTimeText.setText(time);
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
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void updateStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
        }
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
            }
		}
	}

	/**
	 * Keeps the download, cancel and delete options items in line with the cache state, and
	 * rebuilds the menu only when at least one visibility changed.
	 */
	private void updateCacheMenuItems() {
		boolean refreshNeeded = false;
		// Without the cache service or a playlist, every cache item is hidden.
		if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshNeeded = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshNeeded = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshNeeded = true;
            }
        } else {
            String fileName = getCurrentFileName();
			boolean showCacheItems = false;
			AudioItem item = playlist.getItem(trackIndex);
			// The cache items apply only to a remote item whose file is not yet in the cache.
			if (item != null && item.isRemote() && !audioCacheService.isCached(fileName))
				showCacheItems = true;
			if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
				boolean newVisible = false;
				if (showCacheItems && isDownloadable(fileName))
					newVisible = true;
				if (itemVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
					refreshNeeded = true;
                }
            }
			if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
				boolean newVisible = false;
				if (showCacheItems && isDownloading(fileName))
					newVisible = true;
				if (itemVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
					refreshNeeded = true;
                }
            }
			if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
				boolean newVisible = false;
				if (showCacheItems && audioCacheService.isCached(getCurrentFileName()))
					newVisible = true;
				if (itemVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
					refreshNeeded = true;
                }
            }
        }
		// Invalidating makes the framework call onPrepareOptionsMenu, which recomputes these items
		// with its own conditions.
		if (refreshNeeded) {
			supportInvalidateOptionsMenu();
        }
	}

	/**
	 * Saved progress of zero or less leaves the bar where it is.
	 */
	private void restoreSeekProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);
			if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatDurationMillis(progress));
			}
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
	 * Shows the go-to-current-track item when the service is bound, a track is shown, and the
	 * service's playlist is this one but its current track differs. The menu is rebuilt only on
	 * change.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean itemVisible = goToTrackItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1) {
				boolean active = isPlaylistActive();
				boolean notCurrent = !isCurrentTrack();
				if (active && notCurrent) {
                    newVisible = true;
                }
			}
			if (itemVisible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
		}
	}

	/**
	 * Shows the cache status for fileName; with the cache service unbound the status line is left
	 * as it is.
	 */
	private void refreshStatus(String fileName) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(fileName);
			updateStatusText(state);
		}
	}

	/**
	 * Applies the service's current playback state, mirroring the STATE_CHANGED handling but
	 * without its track checks. showTrack calls it last.
	 */
	private void refreshPlaybackState() {
		if (audioService == null) {
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			syncSeekBar();
			startBlinking();
			String fileName = getCurrentFileName();
			CacheItem.CacheState state = resolveCacheState(fileName, CacheItem.CacheState.PLAYING);
			updateStatusText(state);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			stopBlinking();
			updateStatusText(CacheItem.CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			String fileName = getCurrentFileName();
			CacheItem.CacheState state = resolveCacheState(fileName, CacheItem.CacheState.STOPPED);
			updateStatusText(state);
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The podcast activity title is used as the analytics name.
		String name = getString(R.string.Podcast30482_activity_title);
		return name;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from the activity_000_classes array.
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		String useActivityOption = "material";
		// "material" is passed as the option the checker evaluates.
		return parentAccessChecker.isReachable(this, useActivityOption);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the audio context menu; ids 11 to 19 are the entries added in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PendingIntent intent;
        switch (item.getItemId()) {
            // Download and play: builds a pending intent that plays this track once the file is
            // cached.
            case 11:
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }
                // A fresh request code keeps this pending intent distinct from others built for
                // the same target.
                int requestCode = RequestCodes.next();
                intent = Podcast30482.createPlayPendingIntent(Podcast30482_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileName(), false, true, intent);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", intent);
                    startService(serviceIntent);
                }
                // Download-and-play is recorded as a "Play" event as well.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30482");
                break;
            // Download only: the same request with autoplay off.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
				} else {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
					serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            // Cancel acts only while the cache service is bound.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                break;
            // Stream forces the streaming path whatever the preferred play mode.
            case 14:
                startPlayback(PlayerType.STREAM);
                // Record that the user has clicked the "Play" button.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30482");
                break;
            case 15:
                startPlayback(playerType);
                // Record that the user has clicked the "Play" button.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30482");
                break;
            // Pause applies only when the service is on the shown track.
            case 16:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                break;
            // Stop is sent only while the service uses this playlist.
            case 17:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current item, which may differ from the shown track. The bar resets only when the
            // shown track is the one in the service.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Delete goes through the bound service, or a DELETE intent when it is unbound.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    startService(serviceIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The blinker's runnable flips blinkVisible on each tick, so successive ticks alternate
		// the time text between shown and hidden.
		if (blinker == null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (currentTimeText != null) {
						if (blinkVisible) {
                            currentTimeText.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeText.setVisibility(View.INVISIBLE);
                        }
						blinkVisible = !blinkVisible;
					}
				}
			};
			blinker = new Blinker(runnable);
		}
		setToolbarTitle(R.string.Podcast30482_activity_title);
		// The controls layout is inflated into the stub; NO_ID lets the inflated view keep its own
		// id. A null result hides the stub.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.episode_controls);
			musicStub.setInflatedId(View.NO_ID);
			View controlsView = musicStub.inflate();
			if (controlsView == null) {
                musicStub.setVisibility(View.GONE);
            }
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
        }
		// Play, pause and the buttons container respond to taps and also open the audio context
		// menu on long press.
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
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
        }
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
        }
		// The index is found from the podcast list activity's class name and feeds the analytics
		// category in showTrack.
		if (podcastId == -1) {
			String activityName = "com.mivorio.dev430593.app578365.Podcast30482";
			podcastId = ActivityHelper.findActivityIndex(this, activityName);
		}
		if (savedInstanceState != null) {
			// Restores the track saved by onSaveInstanceState under "Track".
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // The intent's TRACK_INDEX selects the track, with -1 as the default when the
                // extra is absent.
                playlist = Podcast30482_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
		}
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 picks the tint from the toolbar theme until a swatch color arrives.
		applyColorTheme(-1);
	}

	/**
	 * Builds the audio context menu from the cache and playback state. With the cache service
	 * unbound or no playlist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
        }
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
			// For a remote file not in the cache, the menu offers download, cancel and stream
			// options along with pause and stop.
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileName())) {
                // Download entries also need the static downloadEnabled flag and a downloadable
                // cache state.
                if (downloadEnabled && isDownloadable(getCurrentFileName())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
				if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
				String fileName = getCurrentFileName();
				int streamItem = 0;
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getStatus(fileName);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					if (state != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING
							&& state != CacheItem.CacheState.PAUSED)
						streamItem = 1;
				}
				if (streamItem != 0) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
				if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
				// Play appears unless the service is playing the shown track, in which case Pause
				// takes its place.
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
				if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
				// Stop appears when the service is on this track and either playing or paused.
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
			// Rewind is offered only when the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
			if (audioCacheService.isCached(getCurrentFileName())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items, which updateCacheMenuItems
	 * and updateGoToTrackItem toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		MenuItem shareItem;
		// The share item is pinned to the action bar with its own icon when sharing is enabled;
		// otherwise it is removed.
		if (showShareItem) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again when the delayed ad load fires.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this screen for a new episode request: the manager's current playlist is adopted if
	 * any, and a TRACK_INDEX of -1 keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast30482_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
                showTrack(index);
            }
		}
	}

	/**
	 * Shares plain text of the form title, optional parentheses with artist, album and an
	 * abbreviated date, then the item URI. Example: title "Ep 5" with artist "A" and a parsable
	 * date gives "Ep 5 (A, date) uri".
	 */
	private void handleShareAction() {
        String shareText = "";
        String shareTitle = getTitle().toString();
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String itemTitle = item.title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                // The parentheses are added when any of artist, album or date is present; a date
                // that cannot be parsed is left out.
                if (hasArtist || hasAlbum || hasDate) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasDate) {
                            Date dateObject = DateParser.parse(date);
                            if (dateObject != null) {
                                int abbreviatedDate =
                                        android.text.format.DateUtils.FORMAT_SHOW_DATE |
                                                android.text.format.DateUtils.FORMAT_ABBREV_ALL;
                                itemTitle += ", " + android.text.format.DateUtils.formatDateTime(
                                        this, dateObject.getTime(), abbreviatedDate);
                            }
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasDate) {
                            Date dateObject = DateParser.parse(date);
                            if (dateObject != null) {
                                int abbreviatedDate =
                                        android.text.format.DateUtils.FORMAT_SHOW_DATE |
                                                android.text.format.DateUtils.FORMAT_ABBREV_ALL;
                                itemTitle += ", " + android.text.format.DateUtils.formatDateTime(
                                        this, dateObject.getTime(), abbreviatedDate);
                            }
                        }
                    }
                    // A date alone goes inside the parentheses without a leading comma.
                    if (!hasArtist && !hasAlbum && hasDate) {
                        Date dateObject = DateParser.parse(date);
                        if (dateObject != null) {
                            int abbreviatedDate =
                                    android.text.format.DateUtils.FORMAT_SHOW_DATE |
                                            android.text.format.DateUtils.FORMAT_ABBREV_ALL;
                            itemTitle += android.text.format.DateUtils.formatDateTime(
                                    this, dateObject.getTime(), abbreviatedDate);
                        }
                    }
                    itemTitle += ")";
                }
                itemTitle += " ";
                itemTitle += item.uri;
                shareText = itemTitle;
            }
            shareTitle = shareText;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The built text is placed in the listening_to string as the shared body.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
        startActivity(intent);
    }

	/**
	 * Handles options items; only preferences falls through to the shared startActivity, every
	 * other case returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(),false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                String message;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // With no current track, or no playlist, a toast explains why the screen did
                    // not move.
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    message = getString(R.string.no_current_track);
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(Podcast30482_Episode.this, message, Toast.LENGTH_LONG).show();
                return true;
            // Same rewind as context item 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                handleShareAction();
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(Podcast30482_Episode.this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets the go-to and cache items before the menu is shown; these rules apply every time the
	 * menu is invalidated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean matching = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
                    matching = true;
                }
				int currentTrack = playlist.getCurrentIndex();
				// Example: playlist current index 3 while track 1 is shown on the same playlist
				// makes the item visible; index -1 or 1 hides it.
				boolean visible = matching && currentTrack != -1 && currentTrack != trackIndex;
				goToTrackItem.setVisible(visible);
			} else {
				goToTrackItem.setVisible(false);
            }
		}
		// The cache items also need the static downloadEnabled flag; without it, or without a
		// cache service or playlist, they are all hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            boolean showCacheItems = false;
            AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(fileName))
                showCacheItems = true;
			if (downloadItem != null) {
                downloadItem.setVisible(showCacheItems && isDownloadable(fileName));
            }
			if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showCacheItems && isQueuedOrDownloading(fileName));
            }
			if (deleteItem != null) {
                deleteItem.setVisible(showCacheItems && audioCacheService.isCached(getCurrentFileName()));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the same episode is shown after recreation.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Restores the shown track, binds both services and registers the three receivers; onStop
	 * undoes each part, so the pair can repeat.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			// A playlist kept from an earlier start is reused; only a missing one is taken from
			// the playlist manager.
			playlist = Podcast30482_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index;
			if (trackIndex != -1) {
                index = trackIndex;
				showTrack(index);
			} else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
		}
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The playback service is bound with a START intent but not started here; startAudioIntent
		// starts it when playback is requested.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is started as well as bound, so it keeps running between this
			// screen's stops.
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			// Already bound: the cache files are switched and preloaded again, as cacheConnection
			// does on first connect.
			audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast30482_cache.dat");
		}
		// Each receiver is registered only when null; onStop unregisters and clears it, so each
		// start registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
		}
		// Syncs now for a service that is already bound; the connection callback syncs again when
		// the bind completes.
		syncSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cache state is saved while the reference is still set, before the unbind below clears
		// it.
		AudioCacheService.requestSave(this, audioCacheService);
		// Unbinds whenever a bind was requested, even if it never connected, and clears the flags
		// so onStart binds again.
		if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The cached views are dropped so the lazy lookups and syncSeekBar find them again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// -1 means no swatch; the backgrounds are left alone, but the text tint is still applied.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColorTheme(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		// Uses the audio episode layout, whose views the lookups above expect to find.
		int layoutId = R.layout.audio_episode_main;
		setContentView(layoutId);
	}

}
