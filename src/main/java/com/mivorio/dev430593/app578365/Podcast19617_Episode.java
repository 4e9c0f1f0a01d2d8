/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. Playback goes through a bound AudioService, and per-URI cache
 * status and saved positions go through a bound AudioCacheService; both are bound in onStart and
 * unbound in onStop. Local broadcasts from those services and from a file downloader refresh the
 * status line, seek bar, play/pause buttons and menu items. The playlist and trackIndex pick the
 * shown item, and most checks compare them with the service's playlist and track index to decide
 * whether an event concerns this episode. Either service can be null at any moment, so most calls
 * test for null before use.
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

public class Podcast19617_Episode extends MivorioActivity {
	/**
	 * Shared across instances and used only by isParentReachable.
	 */
	private static MivorioActivity.NavigationChecker helper = new MivorioActivity.NavigationChecker();
	
	/**
	 * Static flag that gates the download entries of the context menu and the download, cancel and
	 * delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Stays -1 until onCreate looks up this podcast's activity index; loadTrack uses it to resolve
	 * the podcast title for analytics.
	 */
	int podcastId = -1;
	
	private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 when nothing is shown yet. It is saved under
     * "Track" so a recreated activity reopens the same episode.
     */
    private int trackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	
	private boolean shareEnabled = false;
	
	/**
	 * audioBound becomes true only once the connection callback delivers a live service.
	 * audioBindRequested is set before bindService so onStart does not bind a second time while
	 * the first bind is pending.
	 */
	private boolean audioBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    
    /**
     * Same pairing as the audio flags. onStop unbinds when either flag is set, because a pending
     * bind must be undone too.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private View buttonsView;
    
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private ProgressBar downloadProgress;
    private TextView statusText;
    
    private MenuItem gotoTrackItem;
    
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Mode used by the play button and the context menu's play entry. onStart reloads it from the
     * podcast preferences each time the activity becomes visible.
     */
    private PlayerType playMode = PlayerType.STREAM;
    
    private int swatchColor;
    private int tintColor = 0xdfffffff;
	
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second to move the seek bar. It reposts itself only while the
	 * service is playing, so a pause ends the loop. The bar moves only when the service plays the
	 * shown track of the same playlist; a position of zero or less resets it to the start and
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				final boolean isSamePlaylist = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean sameTrack = isSamePlaylist &&
						audioService.trackIndex == trackIndex;
				if (sameTrack) {
					final int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtils.formatDurationMillis(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Lazy lookup. onStop clears the cached field, so the view is found again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Prefers the cache's status and uses the fallback only when the cache reports NONE or no
	 * cache service is bound. For example, with fallback PLAYING, a cache status of DOWNLOADED
	 * returns DOWNLOADED and NONE returns PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState currentState) {
		final CacheItem.CacheState status = 
				cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		return status != CacheItem.CacheState.NONE ? status : currentState;
	}
	
	/**
	 * A color of -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0,
	 * tintColor keeps its previous value. The result recolors the play and pause icons with SRC_IN
	 * and the five header and time text views.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			final int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getToolbarTextColor(this, theme);
				this.tintColor = color;
			}
		}
		else {
			this.tintColor = color;
		}
		
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) time_current.setTextColor(this.tintColor);
		final TextView status_text = (TextView) findViewById(R.id.status_text);
		if (status_text != null) status_text.setTextColor(this.tintColor);
		final TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) time_total.setTextColor(this.tintColor);
		
		final TextView track_text = (TextView) findViewById(R.id.track_text);
		if (track_text != null) track_text.setTextColor(this.tintColor);
		final TextView date_text = (TextView) findViewById(R.id.date_text);
		if (date_text != null) date_text.setTextColor(this.tintColor);
	}
	
	/**
	 * startService keeps playback running independently of this binding. A bind is made only when
	 * none exists yet. When already bound, no connection callback will arrive, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
        if (!audioBound) {
        	audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
        	updateSeekBar();
        }
	}
	
	/**
	 * Adds the entry only if its id is not already present, so adding the same id more than once
	 * leaves a single entry.
	 */
	private static void addMenuItem(ContextMenu cm, int id, int stringResId) {
		if (cm.findItem(id) == null) {
			cm.add(Menu.NONE, id, Menu.NONE, stringResId);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label, e.g. PAUSED
	 * shows PAUSED's label.
	 */
	private void setStatusFromCache(CacheItem.CacheState status) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (status != CacheItem.CacheState.STOPPED) {
				if (status != CacheItem.CacheState.READY) {
					final String label = status.getLabel(this);
					statusText.setText(label);
					return;
				}
			}
			statusText.setText("");
		}
	}
	
	/**
	 * Cases are tried in order. A local file or asset plays directly. A live stream or a
	 * non-remote item does nothing. A remote item needs the cache service, otherwise a toast
	 * appears. A cached remote item plays from the cache. An uncached item streams when the type
	 * is STREAM, and otherwise is queued for download. Each play path passes the seek bar position
	 * as SEEK_TO and stores it as cache progress, so playback resumes where the bar stands.
	 */
	private void playTrack(PlayerType type) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Hands the playlist to the bound service before the PLAY intent, so the service
			// resolves TRACK_INDEX against the same list. The player type value matches the
			// PLAYER_TYPE extra sent with each intent here.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					final Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					final int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekTo);
					}
					
					setStatusFromCache(CacheItem.CacheState.PLAYING);
					
					startAudioService(intent);
					return;
				}
				// Both cases leave without any message to the user.
				if (item.type.isLiveStream() || !item.isRemote()) {
					return;
				}
				if (cacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				
				if (cacheService.isCached(item.uri)) {
					final Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					final int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
					cacheService.setProgress(item.uri, seekTo);
					
					// Shows STREAMING only when the service is already streaming this same file;
					// otherwise shows PLAYING, since the cached copy will be used.
					setStatusFromCache(audioService != null &&
							isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isStreaming() ?
							CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					
					startAudioService(intent);
					return;
				}
				
				if (type == PlayerType.STREAM) {
					final Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					final int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
					cacheService.setProgress(item.uri, seekTo);
					
					// The inverse choice: PLAYING when the service already plays a local copy of
					// this file, STREAMING otherwise.
					setStatusFromCache(audioService != null &&
							isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isPlayingLocalFile() ?
							CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
					
					startAudioService(intent);
				}
				else {
					// canDownload keeps an item that is already queued, downloading, downloaded or
					// playing from being queued again. The seek position is stored first, so a
					// later play from the cache can resume there. A false return from download
					// shows an error toast.
					if (canDownload(item.uri)) {
						final String url = item.uri;
						if (url != null && url.length() > 0) {
							if (NetworkPolicy.isExternalStorageAvailable()) {
								cacheService.setProgress(item.uri, getSeekPosition());
								if (!cacheService.download(url, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns false without a cache service. Otherwise it returns true for every status except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String file) {
		if (cacheService == null) return false;
		final CacheItem.CacheState status = cacheService.getStatus(file);
		return status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
	}
	
	/**
	 * When getItem returns null, nothing changes, trackIndex included. Otherwise it fills the
	 * header views, status, duration, saved position and menu state for the item, then syncs with
	 * the playback service.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				
				String title = item.title;
				String description = item.description;
				String date = "";
				// A parsable date becomes a relative span at minute resolution against the current
				// time; an unparsable one is shown as the raw string. An empty or null date hides
				// the date view.
				if (item.date != null && item.date.length() > 0) {
					final Date dt1 = DateParser.parse(item.date);
					final Date dt2 = new Date();
					if (dt1 != null) {
						date = DateUtils.getRelativeTimeSpanString(dt1.getTime(),
								dt2.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.date;
					}
				}
				
				final TextView title_text = (TextView) findViewById(R.id.title_text);
				if (title_text != null) {
					title_text.setText(title);
				}
				
				final TextView track_text = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: index 2 in a 10-item playlist passes 3 and 10 to the x_of_y
					// string.
					final String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (track_text != null) {
						track_text.setText(trackInfo);
						track_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (track_text != null) track_text.setVisibility(View.GONE);
				}
				
				final TextView date_text = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (date_text != null) {
						date_text.setText(date);
						date_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (date_text != null) date_text.setVisibility(View.GONE);
				}
				
				final TextView description_text = (TextView)
						findViewById(R.id.description_text);
				if (description_text != null) {
					description_text.setText(description != null ? description :
								getString(R.string.no_description));
				}
				
				final TextView artist_heading = (TextView)
						findViewById(R.id.artist_heading);
				final View artist_line = findViewById(R.id.artist_line);
				final TextView artist_text = (TextView) findViewById(R.id.artist_text);
				final String creator = "";
				if (creator.length() > 0) {
					if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
					if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
					if (artist_text != null) {
						artist_text.setText(creator);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artist_heading != null) artist_heading.setVisibility(View.GONE);
					if (artist_line != null) artist_line.setVisibility(View.GONE);
					if (artist_text != null) artist_text.setVisibility(View.GONE);
				}
				
				setStatusText(item.uri);
				
				// The download progress bar stays visible only while this item is downloading, so
				// FileDownloaderReceiver can keep updating it.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// The item duration is in seconds, while the seek bar works in milliseconds like
				// the service positions. For example, 1800 sets a max of 1,800,000.
				if (item.duration > 0) {
					setTotalTime(FormatUtils.formatDuration(item.duration));
					if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
				}

				// Runs after the max is set, because SeekBar clamps progress to its current max
				// and an older, shorter max would cut off the restored position.
				restoreCachedProgress(item.uri);
				
				// Menu state and play/pause state depend on the new trackIndex, so they are
				// refreshed only after it is set.
				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				final String podcastTitle = ActivityHelper.getActivityTitle(this, podcastId);
				Analytics.trackEvent("Podcast (" + podcastTitle + ")", "Show Track", title);
			}
		}
	}
	
	/**
	 * True when the bound service holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isDownloading(String uri) {
		if (cacheService == null) return false;
		return cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Compares the playlist's own current index with the shown track. The playlist may be the
	 * service's instance, adopted in onServiceConnected.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) return false;
		final CacheItem.CacheState status = cacheService.getStatus(uri);
		return status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track index. It does
	 * not check whether audio is actually playing.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}
	
	/**
	 * A null or empty uri never matches, so broadcasts without a FILE extra are ignored.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
	}
	
	private CacheItem.CacheState getCacheStatus(String uri) {
		return cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
	}
	
	/**
	 * Acts only when the service is on the shown track. PAUSED is written to the cache before the
	 * PAUSE intent is sent, so the status survives even if no state broadcast reaches this screen.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex;
			if (isPlaying) {
				if (cacheService != null) cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
				
				startService(new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class));
			}
		}
	}
	
	private int getSeekPosition() {
		if (getSeekBar() != null) return seekBar.getProgress();
		return 0;
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(message);
	}
	
	/**
	 * Uri of the shown item. With no playlist or no item at trackIndex, the empty default is
	 * returned, which isCurrentFile and the receivers' uri checks never match.
	 */
	private String getCurrentUrl() {
		String url = "";
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) url = item.uri;
		}
		return url;
	}
	
	private void setStatusText(String uri) {
		if (cacheService != null) {
			final CacheItem.CacheState status = cacheService.getStatus(uri);
			setStatusFromCache(status);
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = 
				(ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Only a positive saved position is applied; zero leaves the seek bar as it is.
	 */
	private void restoreCachedProgress(String uri) {
		if (cacheService != null) {
			final int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatDurationMillis(progress));
			}
		}
	}
	
	/**
	 * The item is shown when the service plays this playlist but its current track differs from
	 * the shown one. The menu is invalidated only when visibility actually changes, which avoids
	 * rebuilding the menu on every call.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
 			final boolean oldVisible = gotoTrackItem.isVisible();
 			final boolean newVisible = audioService != null && trackIndex != -1 &&
 					isPlaylistActive() && !isCurrentTrack();
 			
 			if (oldVisible != newVisible) {
 				gotoTrackItem.setVisible(newVisible);
 				supportInvalidateOptionsMenu();
 			}
 		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(text);
	}
	
	/**
	 * Incremental visibility update called after cache and download events; onPrepareOptionsMenu
	 * recomputes the same items whenever the menu is rebuilt. Without a cache service or a
	 * playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean requestInvalidate = false;
		
		if (cacheService != null && playlist != null) {
			final String uri = getCurrentUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			// Download-related items are considered only for a remote item that is not cached yet.
			final boolean canShowDownloadItems = item != null && item.isRemote() && !cacheService.isCached(uri);
			
			if (downloadItem != null) {
				final boolean oldVisible = downloadItem.isVisible();
				final boolean newVisible = canShowDownloadItems && canDownload(uri);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					requestInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean oldVisible = cancelDownloadItem.isVisible();
				final boolean newVisible = canShowDownloadItems && isDownloading(uri);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					requestInvalidate = true;
				}
			}
			if (deleteItem != null) {
				final boolean oldVisible = deleteItem.isVisible();
				final boolean newVisible = canShowDownloadItems && cacheService.isCached(getCurrentUrl());
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					requestInvalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				requestInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				requestInvalidate = true;
			}
			if (deleteItem !=null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				requestInvalidate = true;
			}
		}
		
		if (requestInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(text);
	}
	
	/**
	 * Maps the service's playback state to buttons, blinking and status. Playing restarts seek
	 * tracking. Paused blinks the time. Stopped rewinds the bar to 0. Preparing shows "buffering"
	 * only for remote items that are not cached, because cached files do not buffer over the
	 * network.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			
			final AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				setStatusFromCache(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusFromCache(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				setStatusFromCache(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && 
							(cacheService == null || !cacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Puts the bar and the time label back at the start.
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Finds the seek bar again on every call. When the service is prepared on the shown track, the
	 * service's duration and position drive the bar and the tracking loop starts if playing.
	 * Otherwise the cached position for the item is shown. A new change listener replaces the old
	 * one on each call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				final boolean isSamePlaylist = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean sameTrack = isSamePlaylist &&
						audioService.trackIndex == trackIndex;
				if (audioService.isPrepared() && sameTrack) {
					seekBar.setMax(audioService.getDuration());
					
					final int pos = audioService.getPosition();
					String timePosition = "0:00";
					if (pos > 0) {
						seekBar.setProgress(pos);
						timePosition = FormatUtils.formatDurationMillis(pos);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timePosition);
					
					final int duration = audioService.getDuration();
					final String timeDuration = duration > 0 ?
							FormatUtils.formatDurationMillis(duration) : "0:00";
					setTotalTime(timeDuration);
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					final AudioItem item = playlist != null ?
							playlist.getItem(trackIndex) : null;
					if (cacheService != null && item != null) {
						final int progress = cacheService.getProgress(item.uri);
						
						String timePosition = "0:00";
						if (progress > 0) {
							seekBar.setProgress(progress);
							timePosition = FormatUtils.formatDurationMillis(progress);
						}
						else {
							seekBar.setProgress(0);
						}
						setCurrentTime(timePosition);
					}
					else {
						seekBar.setProgress(0);
					}
				}
				
				// Only user drags act. A seek reaches the service only when it plays the shown
				// track. The dragged position is also stored as cache progress, and playTrack
				// reads the bar, so a later play starts from there.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								final boolean isSamePlaylist = playlist != null &&
										playlist.isSamePlaylist(audioService.getPlaylist());
								final boolean sameTrack = isSamePlaylist &&
										audioService.trackIndex == trackIndex;
								if (sameTrack) {
									audioService.seekTo(progress);
								}
								setCurrentTime(FormatUtils.formatDurationMillis(progress));
								
								if (cacheService != null) {
									cacheService.setProgress(getCurrentUrl(), progress);
								}
							}
						}
					}
			
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
			
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				// Buttons show "playing" only when the service plays this exact track.
				updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
			}
		}
	}
	
	/**
	 * Shows exactly one of play or pause. The surrounding buttons container gets the matching
	 * listener, so a tap anywhere on it toggles the state.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		
		if (playButton!= null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private boolean blinkVisible;
	/**
	 * Toggles the current-time label while paused. stopBlinking also forces the label visible
	 * again, so it never stays hidden in the blink's off phase.
	 */
	private void startBlinking() {
		if (blinker != null) blinker.start();
	}
	
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reconciles playlists after binding. An empty service gets this screen's list. A same-list
	 * service lends its instance, so current indexes stay shared. A different list is replaced
	 * only when it is not preparing, playing or paused, so audio from another screen is not cut
	 * off. Without a playlist of its own, the screen adopts the service's list when it was started
	 * with this player type by this class, and shows its current track.
	 */
	private void onServiceConnected() {
		updateSeekBar();
		
		if (playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}
			else if (playlist.isSamePlaylist(servicePlaylist)) {
				playlist = servicePlaylist;
			}
			else {
				final AudioService.PlaybackState pbs = servicePlaylist.state;
				if (pbs != AudioService.PlaybackState.Preparing &&
						pbs != AudioService.PlaybackState.Playing &&
						pbs != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
			}
			
			supportInvalidateOptionsMenu();
			
			// Resumes the paused blink when the service is paused on the shown track, since no
			// state broadcast was received while unbound.
			if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == AudioService.PlaybackState.Paused) {
				final AudioItem currentTrack = playlist.getCurrentItem();
				if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem())) {
					startBlinking();
				}
			}
		}
		else {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0 &&
					audioService.getPlayerType() == 2) {
				final String className = getClass().getName();
				if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
					playlist = servicePlaylist;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}
	}
	
	/**
	 * The binder wraps a weak reference. If it is already cleared, audioBound stays false and
	 * nothing else runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            if (audioService == null) return;
            
            audioBound = true;
            Podcast19617_Episode.this.onServiceConnected();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
	};
	
	/**
	 * Points the cache at the shared file, then preloads this podcast's file. Once bound, it shows
	 * the item's cached status and restores its saved position. The restore is skipped when the
	 * service already plays this track, because the live position is more current.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	cacheService = (AudioCacheService)((WeakBinder) service).reference.get();
            cacheBound = true;
            
            if (cacheService != null) {
            	cacheService.switchFile("audio_cache.dat");
            	cacheService.preloadFile("Podcast19617_cache.dat");
            	
            	if (playlist != null) {
            		final AudioItem item = playlist.getItem(trackIndex);
            		if (item != null) {
            			setStatusText(item.uri);
            			
            			final boolean isSamePlaylist = (audioService != null &&
                				playlist.isSamePlaylist(audioService.getPlaylist()) &&
                				audioService.trackIndex == trackIndex);
            			if (!isSamePlaylist) {
            				restoreCachedProgress(item.uri);
            			}
            		}
            		
            		updateMenuItems();
            	}
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	cacheService = null;
        }
	};
	
	/**
	 * Attached to the pause button and, while playing, to the buttons container.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays with the preferred play mode, then records an analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
			
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast19617");
		}
	}

	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Reacts only to events whose FROM_URI is the shown item. Each one updates the status text,
	 * the progress bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						final long progress = intent.getLongExtra(
								"com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra(
								"com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
						// With a known total, the bar gets both byte counts through toIntChecked
						// and hides itself once progress reaches the total. For example, 5,000,000
						// of 20,000,000 bytes leaves it visible at a quarter. With an unknown
						// total, only the byte count text is shown.
						if (total > 0) {
							final String msg = FormatUtils.formatByteProgress(context, progress,
									total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(msg);
							
							final int progress_int = FormatUtils.toIntChecked(progress);
							final int total_int = FormatUtils.toIntChecked(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total_int);
								downloadProgress.setProgress(progress_int);
								downloadProgress.setVisibility(progress_int < total_int ?
										View.VISIBLE : View.GONE);
							}
						}
						else {
							final String msg = FormatUtils.formatBytes(context, progress,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(msg);
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						setStatusFromCache(CacheItem.CacheState.CANCELLED);
						
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						final String msg = intent.getStringExtra(
								"com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						// A non-empty error message from the downloader is shown verbatim inside
						// the error string; otherwise the generic ERROR label is shown.
						if (msg != null && msg.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, msg));
						}
						else {
							setStatusFromCache(CacheItem.CacheState.ERROR);
						}
						
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Events about the whole cache are matched by file name, and per-item events are matched
	 * against the shown uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A cache load for either of the two files used here can change whether items are
			// cached, so the menu is refreshed.
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
								fileName.equals("Podcast19617_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
						
						// Stores the player's current position together with DOWNLOADED so the
						// resume point is kept. Without a service on this track only the status is set.
						if (cacheService != null && playlist != null) {
        					// isPlayingThisTrack only proves the service is on this track, so a
        					// paused position is stored as well.
        					final int pos = isPlayingThisTrack() ? 
        							audioService.getPosition() : -1;
        					if (pos != -1) {
        						cacheService.setStatusProgress(fromUri, pos,
        								CacheItem.CacheState.DOWNLOADED);
        					}
        					else {
        						cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
        					}
        				}
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// Shows the deleted message for 4.5 seconds, then restores a status that
						// matches playback or, failing that, the cache, and refreshes the menu.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusFromCache(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatusFromCache(CacheItem.CacheState.PAUSED);
										}
										else if (cacheService != null) {
											setStatusFromCache(cacheService.getStatus(getCurrentUrl()));
										}
									}
									else if (cacheService != null) {
										setStatusFromCache(cacheService.getStatus(getCurrentUrl()));
									}
									
									updateMenuItems();
								}
							}, 4500);
						}
						
						Toast.makeText(Podcast19617_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						setStatusFromCache(CacheItem.CacheState.CANCELLED);
						
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						final String msg = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, msg));
						}
						else {
							setStatusFromCache(CacheItem.CacheState.ERROR);
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentUrl())) {
						final String statusText = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
						if (statusText != null) {
							// Enum.valueOf throws IllegalArgumentException for a name that is not
							// a CacheState.
							final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
							
							setStatusFromCache(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Events from the playback service. Only STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
	 * ERROR are handled; other registered actions fall through.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				final AudioItem state = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				// A state change for another player type, another playlist position or another
				// item resets this screen to idle, because the shown episode is not the one
				// changing state.
				if (playerType != 2 || playlist == null || state == null ||
						playlist.getCurrentIndex() != trackIndex ||
						!state.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}
				
				// A missing or unknown state name makes Enum.valueOf throw.
				final AudioService.PlaybackState oldState = AudioService.PlaybackState
						.valueOf(stateText);
				
				updatePlayPauseButtons(oldState == AudioService.PlaybackState.Playing);
				
				final AudioService.PlaybackState state1 = AudioService.PlaybackState
						.valueOf(stateText);
				if (oldState == AudioService.PlaybackState.Paused) {
					startBlinking();
					setStatusFromCache(CacheItem.CacheState.PAUSED);
				}
				else if (oldState == AudioService.PlaybackState.Stopped) {
					resetProgress();
					stopBlinking();
					setStatusFromCache(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
				}
				else if (oldState == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						final AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() && 
								(cacheService == null || !cacheService.isCached(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
					
					return;
				}
				// Playing also refreshes the goto-track item, since the service's current track
				// may have changed.
				if (state1 == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					stopBlinking();
					setStatusFromCache(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
					updateGotoTrackItem();
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				// Positions are applied only for the shown file and are also persisted, so
				// reopening the episode restores them.
				if (isCurrentFile(file)) {
					final int pos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtils.formatDurationMillis(pos));
					}
					
					if (cacheService != null) cacheService.setProgress(file, pos);
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while it plays this screen's playlist.
				final int index = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistActive()) loadTrack(index);
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				// Marked as an error only while the service is bound.
				if (audioService != null) {
					setStatusFromCache(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Each run flips blinkVisible after applying it, so successive runs alternate between visible
	 * and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
    });

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner again once the superclass reports that the delayed ad load has started.
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19617_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	
		setToolbarTitle(R.string.Podcast19617_activity_title);
				
		// Inflates the episode controls into the stub, and hides the stub if inflation returns
		// nothing.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(0xffffffff);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}
		
		// Play, pause and the buttons container open the context menu from onCreateContextMenu on
		// long press.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1) {
			podcastId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19617");
		}
		
		// A saved trackIndex is loaded here only if a playlist already exists; otherwise onStart
		// loads it after fetching the current playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		loadTrack(trackIndex);
        	}
		}
		
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
	        if (intent != null) {
	        	final int index = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast19617_PlaylistManager.getCurrentPlaylist();
	            loadTrack(index);
	        }
		}
		
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		applyTint(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);	
	}
	
	/**
	 * Reuses this instance for another episode. setIntent makes later reads of getIntent see the
	 * new TRACK_INDEX. The playlist is replaced only when the manager returns one.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			final int index = intent.getIntExtra("TRACK_INDEX", -1);
		
			setIntent(intent);
		
			final Playlist playlist = Podcast19617_PlaylistManager.getCurrentPlaylist();
        	if (playlist != null) this.playlist = playlist;
			if (index != -1) loadTrack(index);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Order matters. The playlist and track are set up first, then services are bound, receivers
	 * registered and the seek bar synced, so the connection callbacks and broadcasts find a loaded
	 * track.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) playlist = Podcast19617_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) loadTrack(index);
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
        
		// The audio service is only bound here, not started; playTrack starts it when playback
		// begins.
		if (!audioBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				final Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When it is already bound, the cache files are switched again, since another screen may
        // have pointed the service elsewhere.
        if (!cacheBound) {
        	if (!cacheBindRequested) {
        		cacheBindRequested = true;
        		
	        	final Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
	        			getApplicationContext(), AudioCacheService.class);
        		startService(intent);
        		bindService(intent, cacheConnection,
        				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        	}
        }
        else if (cacheBound) {
        	if (cacheService != null) {
        		cacheService.switchFile("audio_cache.dat");
        		cacheService.preloadFile("Podcast19617_cache.dat");
        	}
        }
        
        // Receivers are created once per start and set back to null in onStop, so a start never
        // registers a receiver twice.
        if (audioReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null) {
    			localBroadcastManager.registerReceiver(audioReceiver, filter);
    		}
        }
        if (downloadReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
    		filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		downloadReceiver = new FileDownloaderReceiver();
    		if (downloadReceiver != null) {
    			localBroadcastManager.registerReceiver(downloadReceiver, filter);
    		}
        }
        if (cacheReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
    		filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
    		filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
    		filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
    		filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		cacheReceiver = new AudioCacheServiceReceiver();
    		if (cacheReceiver != null) {
    			localBroadcastManager.registerReceiver(cacheReceiver, filter);
    		}
        }
        
        updateSeekBar();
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
	 * Saving happens before unbinding, while cacheService still refers to the bound instance. The
	 * cached status and seek bar views are cleared so they are looked up again after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		AudioCacheService.requestSave(this, cacheService);
		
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
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
    }
	
	/**
	 * Keeps references to the goto, download, cancel and delete items for later visibility
	 * updates. The share item is removed unless sharing is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * The cases with a cache fallback hand the request to AudioCacheService by intent when it is
	 * not bound, so the action still runs before the bind completes.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PlayerType playerType;
		
		switch (item.getItemId()) {
			// download and play
			case 11: {
				if (playlist != null) {
					final AudioItem i = playlist.getItem(trackIndex);
					if (i != null) {
						// A new request code keeps this autoplay PendingIntent from matching one
						// created earlier for another download.
						final int requestCode = RequestCodes.next();
						final PendingIntent intent = Podcast19617.buildPlayPendingIntent(this,
								playlist, trackIndex, i.title, requestCode);
						
						if (cacheService != null) {
							cacheService.downloadFile(getCurrentUrl(), false, true, intent);
						}
						else {
							final Intent wrapper = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							wrapper.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
							wrapper.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							wrapper.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", intent);
							startService(wrapper);
						}
						
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast19617");
					}
				}
				return true;
			}
			// download
			case 12: {
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				}
				else {
					final Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// cancel download
			case 13: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			// stream
			case 14: {
				playerType = PlayerType.STREAM;
				playTrack(playerType);
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19617");
				return true;
			}
			// play
			case 15: {
				playerType = playMode;
				playTrack(playerType);
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19617");
				return true;
			}
			// pause
			case 16: {
				// Pauses only when the service is on the shown track.
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			}
			// stop
			case 17:{
				if (isPlaylistActive()) {
					final Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// rewind
			case 18: {
				// Resets the stored cache progress of the playlist's current item, and moves the
				// bar back only when that item is the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem i = playlist.getCurrentItem();
						if (i != null) {
							cacheService.setProgress(i.uri, 0);
						}
					}
					
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			// delete
			case 19: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUrl());
				}
				else {
					final Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
     				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
     				startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Built fresh on each long press from the current state. Local or cached items get play, pause
	 * and stop entries. Uncached remote items get download, cancel and stream entries as their
	 * cache status allows. Rewind and delete are added when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item == null || !item.isRemote() ||
					cacheService.isCached(getCurrentUrl())) {
				if (audioService == null) {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() ||
							audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				if (downloadsEnabled && canDownload(getCurrentUrl())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}
				
				final CacheItem.CacheState status = cacheService != null ? 
						cacheService.getStatus(getCurrentUrl()) : null;
				// Stream is offered unless the item is already streaming, downloading, downloaded,
				// playing or paused.
				if (status != CacheItem.CacheState.STREAMING &&
						status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING && 
						status != CacheItem.CacheState.PAUSED) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() ||
						audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind is offered only when the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			if (cacheService.isCached(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The goto item is visible only when the service holds this playlist and its current index
    	// is set and differs from the shown track.
    	if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isSamePlaylist && index != -1 && index != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
    	
    	// Recomputes the download items from scratch on each menu rebuild, and hides them all when
    	// downloads are disabled or the cache or playlist is missing.
    	if (downloadsEnabled && cacheService != null && playlist != null) {
    		final String uri = getCurrentUrl();
    		final AudioItem item = playlist.getItem(trackIndex);
    		final boolean canShowDownloadItems = item != null && item.isRemote() && !cacheService.isCached(uri);
    		
    		if (downloadItem != null) {
    			downloadItem.setVisible(canShowDownloadItems && canDownload(uri));
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(canShowDownloadItems &&
    					isQueuedOrDownloading(uri));
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(canShowDownloadItems && cacheService.isCached(getCurrentUrl()));
    		}
    	}
    	else {
    		if (downloadItem != null) downloadItem.setVisible(false);
    		if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
    		if (deleteItem !=null) deleteItem.setVisible(false);
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Most cases return directly. Only share breaks out of the switch to reach the startActivity
	 * call at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
			case R.id.download: {
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (cacheService != null) cacheService.cancelDownload(getCurrentUrl());
				return true;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUrl());
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
	    			intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
	    			startService(intent);
				}
				return true;
			}
			case R.id.goto_current_track: {
				String toastMessage = null;
				if (playlist != null) {
					final int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
						return true;
					}
					else {
						toastMessage = getString(R.string.no_current_track);
					}
				}
				else {
					toastMessage = getString(R.string.error_no_playlist);
				}
				
				Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences: {
        		intent = new Intent(this, PodcastPreferences.class);
            	startActivity(intent);
    	        return true;
        	}
        	case R.id.share: {
     			// The share text is the title, then artist, album and date in parentheses, then
     			// the uri. For example, title "Ep 5" with artist "A" and album "B" gives "Ep 5 (A,
     			// B, date) uri". Without a playlist, the activity title is shared instead.
     			String body = "";
                String header = getTitle().toString();
                
                if (playlist != null) {
                	final AudioItem item = playlist.getItem(trackIndex);
                	if (item != null) {
                		body = item.title;
                		
                		final String artist = item.artist, album = item.album,
                				date = item.date;
                		
                		final boolean hasArtist = artist != null && artist.length() > 0,
                				hasAlbum = album != null && album.length() > 0,
                				hasDate = date != null && date.length() > 0;
                		
                		if (hasArtist || hasAlbum || hasDate) {
                			body += " (";
                			if (hasArtist) {
                				body += artist;
                				if (hasAlbum) body += ", " + album;
                				if (hasDate) {
                					final Date dt = DateParser.parse(date);
                					if (dt != null) {
                						body += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                					}
                				}
                			}
                			else if (hasAlbum) {
                				body += album;
                				if (hasDate) {
                					final Date dt = DateParser.parse(date);
                					if (dt != null) {
                						body += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                					}
                				}
                			}
                			else if (hasDate) {
                				final Date dt = DateParser.parse(date);
                				if (dt != null) {
                					body += DateUtils.formatDateTime(this, dt.getTime(),
                							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                				}
                			}
                			
                			body += ")";
                		}
                		
                		body += " " + item.uri;
                	}
                	header = body;
                }
                
            	intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	intent.putExtra(android.content.Intent.EXTRA_TEXT,
            			getString(R.string.listening_to, header));
            	break;
	        }
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem i = playlist.getCurrentItem();
						if (i != null) {
							cacheService.setProgress(i.uri, 0);
						}
					}
					
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(menuItem);
		}
		startActivity(intent);
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			swatchColor = color;
			
			final LinearLayout buttons_layout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (buttons_layout != null) {
				buttons_layout.setBackgroundColor(swatchColor);
			}
			final LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(swatchColor);
			}
		}
		
		applyTint(textColor);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
