/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel and delete it. onStart fetches the playlist, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers. The two ServiceConnection
 * callbacks then reconcile this activity's playlist with the service's copy and restore saved
 * positions. After that, broadcasts from playback, the downloader and the cache drive the status
 * text, seek bar, play/pause buttons and menu visibility, each filtered by the URI of the item at
 * trackIndex. onStop saves the cache, unbinds, unregisters and drops cached views, so every start
 * repeats the setup.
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

/**
 * trackIndex is the single selected episode. Almost every helper resolves "the current file"
 * through getCurrentFile, so changing trackIndex changes which broadcasts this screen reacts to.
 */
public class Podcast20681_Episode extends MivorioActivity {
	
	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static NavigationChecker parentChecker = new NavigationChecker();
	/**
	 * Gates the download entries in both the context menu and the options menu; while false, those
	 * entries stay hidden or are not added.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Stays -1 until onCreate looks up this screen's index through ActivityHelper; showTrack
	 * passes it on to build the analytics category.
	 */
	int analyticsId = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * May be swapped for the service's own Playlist object in onServiceConnected, after which both
	 * sides read the same current index and state.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is shown. showTrack sets it only after the item at the index exists, so
	 * an invalid index leaves the previous episode in place. The value is saved under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * A "requested" flag is set when bindService is called, and a "bound" flag when the connection
	 * arrives. onStop unbinds if either is set, so a bind that is still pending is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, which is why every updater
	 * checks for null first.
	 */
	private MenuItem gotoTrackItem;
	/**
	 * Flipped by each blinker tick, so the current time view alternates between shown and hidden
	 * while paused.
	 */
	private boolean statusVisible;
	private boolean shareEnabled = false;

	private ProgressBar downloadProgress;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Replaced in onStart by the user's default play mode; playTrack uses it to choose between
	 * streaming and downloading an uncached remote track.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it (the delayed status
	 * restore after a delete) run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private int swatchColor;
	/**
	 * Default tint until applyColors resolves a theme or swatch color.
	 */
	private int iconColor = -536870913;
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	// Toggles the current time view on and off while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});
	
	/**
	 * Set in onCreate, before onStart registers the receivers with it and onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;
	

	/**
	 * Plays the shown track in the preferred mode, then records an analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20681");
		}
	}
	
	/**
	 * Delegates to pausePlayback, which ignores the tap unless this exact track is the one loaded
	 * in the service.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Looks the view up once and caches it. onStop clears the field, and updateSeekBar reassigns
	 * it on every call.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Returns the cache's status for the file, or defaultValue when the cache is unbound or
	 * reports NONE. Example: while playing, a DOWNLOADED file shows DOWNLOADED; a file unknown to
	 * the cache shows PLAYING.
	 */
	private CacheState resolveStatus(String fileUrl, CacheState defaultValue) {
		CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheState.NONE;
		return status != CacheState.NONE ? status : defaultValue;
	}
	
	/**
	 * -1 means "use the toolbar theme's text color". If the theme attribute resolves to 0, the
	 * previous this.iconColor stays. The chosen color tints the play and pause icons with SRC_IN,
	 * so only their shape keeps the color, and it is also applied to five text views, each of
	 * which may be absent from the layout.
	 */
	private void applyColors(int iconColor) {
		if (iconColor != -1) {
			this.iconColor = iconColor;
		} else {
			// Only reached for -1; any other value is taken as given.
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				int themeColor = ThemeUtils.getToolbarTextColor(this, attr);
				iconColor = themeColor;
				this.iconColor = iconColor;
			}
		}
		
		// The same tint is applied to both buttons, since updateControls shows only one of them at
		// a time.
		ImageView ib = (ImageView)findViewById(R.id.play);
		if (ib != null) {
			ib.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView)findViewById(R.id.pause);
		if (ib != null) {
			ib.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.iconColor);
		}

		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(this.iconColor);
		}
		
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.iconColor);
		}
		
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(this.iconColor);
		}
		
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(this.iconColor);
		}
	}
	
	/**
	 * Receives the AudioService instance and merges this activity's playlist with whatever the
	 * service is already playing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Get the service instance from the binder
			audioService = (AudioService) ((WeakBinder) binder).reference.get();
			// The binder holds a weak reference that may already be cleared; returning here leaves
			// serviceBound false.
			if (audioService == null) {
				return;
			}
			
			serviceBound = true;
			
			// Done before the playlist logic so the seek bar and buttons reflect the service even
			// if the playlists differ.
			updateSeekBar();
			
			// Set the playlist if we are changing playlists or if we don't know what the
			// current player is. Ignore it if we are currently playing or paused.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has no list, so this one is installed and the player type is set to
				// 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// There are three cases. A matching list means the service's copy is adopted
					// so both share state. A different list that is preparing, playing or paused
					// is left alone. A different idle list is replaced with this one.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same list, so use the service's copy. Don't change the player type.
						playlist = servicePlaylist;
					} else if (servicePlaylist.state == PlaybackState.Preparing ||
								servicePlaylist.state == PlaybackState.Playing || 
								servicePlaylist.state == PlaybackState.Paused) {
						// ignore, we're playing or preparing audio in another list
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				supportInvalidateOptionsMenu();
				
				// Resumes the blinking time only when the list's current index is the shown track,
				// the service is paused and the service's item is the same item, so reopening a
				// paused episode shows the paused indicator.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				// A playlist wasn't explicitly specified, so use the service's current playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's list only if it
				// has player type 2 and was created by this class or one whose name contains the
				// stored fragment; otherwise the index would point into an unrelated list.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					// Make sure this is the same type of activity that created this playlist, otherwise the track index refers to something different!
					String current = Podcast20681_Episode.this.getClass().getName();
					if (current.equals(servicePlaylist.className) || current.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Clearing the reference makes every helper that checks audioService treat playback as
			// unknown.
			serviceBound = false;
			audioService = null;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// cacheBound is set even if the weak reference was cleared, so onStop still unbinds.
			audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Switch to audio cache and preload podcast cache.
				audioCacheService.switchFile("audio_cache.dat");
				// The shared audio cache becomes active first, then the podcast-specific cache
				// file is loaded.
				audioCacheService.preloadFile("Podcast20681_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);
						
						// When the service is playing this exact track, the position comes from
						// the service through updateSeekBar; otherwise the saved cache progress is
						// shown.
						boolean isPlayingCurrentStation = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
								audioService.trackIndex == trackIndex;
						if (!isPlayingCurrentStation) {
							restoreProgress(item.uri);
						}
					}
					
					// Download, cancel and delete visibility depend on cache state that only
					// became available now.
					updateMenuItems();
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	

	/**
	 * Handles playback broadcasts and ignores any that do not concern the shown track in this
	 * list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// For STATE_CHANGED, the player type, the current item and the index all have to match
			// before the state is applied.
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int activePlayerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem trackItem = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				
				// On any mismatch the controls fall back to a stopped look: position 0, the play
				// button shown and no blinking. Item identity is compared because the index alone
				// can go stale when tracks move.
				if (activePlayerType != 2 || 
					playlist == null || 
					trackItem == null ||
					playlist.getCurrentIndex() != trackIndex ||
					!trackItem.isSameAs(playlist.getCurrentItem())) // Don't compare trackIndex, in case track was moved
				{
					resetProgress();
					updateControls(false);
					stopBlink();
					return;
				}
				
				// The STATE extra must be the name of a PlaybackState constant; valueOf throws for
				// anything else.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				updateControls(playbackState == PlaybackState.Playing);
				
				if (playbackState == PlaybackState.Playing) {
					updateSeekBar();
					stopBlink();
					// While playing, the cache status wins when it is known, for example
					// DOWNLOADED or STREAMING.
					CacheState status = resolveStatus(getCurrentFile(), CacheState.PLAYING);				
					setStatusStyle(status);
				} else if (playbackState == PlaybackState.Paused) {
					startBlink();
					CacheState status = CacheState.PAUSED;	
					setStatusStyle(status);
				} else if (playbackState == PlaybackState.Preparing) {
					stopBlink();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						// "Buffering" is shown only for remote items that are not in the cache,
						// because cached and local files start without network loading.
						if (item != null && item.isRemote() &&
								(audioCacheService == null || !audioCacheService.isCached(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				} else if (playbackState == PlaybackState.Stopped) {
					resetProgress();
					stopBlink();
					CacheState status = resolveStatus(getCurrentFile(), CacheState.STOPPED);
					setStatusStyle(status);
				}
				
				// The goto-track item may need to appear or disappear once playback starts.
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					updateGotoTrackItem();
				}
				
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				// Positions are in milliseconds, matching formatDurationMillis and the seek bar's
				// maximum.
				if (isCurrentFile(filename)) {
					int pos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtils.formatDurationMillis(pos));
					}
					
					// Storing each position lets the episode reopen at the same point through
					// restoreProgress.
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, pos);
					}
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// This local variable shadows the field. The screen follows the service to the new
				// track only when the index differs and the service is playing this activity's
				// list.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast20681_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					CacheState status = CacheState.ERROR;
					setStatusStyle(status);
				}
			}
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label from
	 * CacheState.getLabel. The view is looked up lazily because onStop clears it.
	 */
	private void setStatusStyle(CacheState status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusView != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			} else {
				String value = status.getLabel(this);
				statusView.setText(value);
			}
		}
	}
	
	/**
	 * Reports download progress, cancellation and errors, but only for broadcasts whose FROM_URI
	 * equals the shown track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				
				// A missing or empty URI never matches, so stray broadcasts are dropped before any
				// extras are read.
				if (from == null || from.length() <= 0 || !from.equals(getCurrentFile())) {
					// Not interested - this progress message is for something else
					return;
				}

				long downloadedBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
				// A positive total gives "x of y" text and a progress bar. Example: 3,000,000 of
				// 10,000,000 bytes sets max 10,000,000 and progress 3,000,000 and keeps the bar
				// visible; once progress reaches the total the bar is hidden. An unknown total
				// gives byte-count text only.
				if (totalBytes > 0) {
					String text = FormatUtils.formatByteProgress(
							context,
							downloadedBytes,
							totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusMessage(text);
					
					// ProgressBar takes int values, so both byte counts are narrowed through
					// toIntChecked.
					int progress = FormatUtils.toIntChecked(downloadedBytes);
					int total = FormatUtils.toIntChecked(totalBytes);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setMax(total);
						downloadProgress.setProgress(progress);
						downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
					}
				} else {
					String text = FormatUtils.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
					setStatusMessage(text);
				}	
				
				updateMenuItems();
				
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				
				if (from == null || from.length() <= 0 || !from.equals(getCurrentFile())) {
					return;
				}
				
				// A cancelled download shows the CANCELLED label and removes the progress bar.
				CacheState status = CacheState.CANCELLED;
				setStatusStyle(status);
				hideDownloadProgress();
				updateMenuItems();
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				
				if (from == null || from.length() <= 0 || !from.equals(getCurrentFile())) {
					return;
				}
				
				// A non-empty message from the downloader is shown inside the error template;
				// otherwise the generic ERROR label is used.
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					CacheState status = CacheState.ERROR;
					setStatusStyle(status);
				}
				
				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}

	/**
	 * Mirrors cache events for the shown track into the status line and the menu.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// Only loads of the two cache files this screen uses can change what the menu
				// shows.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast20681_cache.dat"))) {
					// Audio file was just loaded, update menu if we are currently
					// showing a track download status.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both "just downloaded" and "was already cached" end in the DOWNLOADED state.
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					CacheState status = CacheState.DOWNLOADED;	
					setStatusStyle(status);
					if (audioCacheService != null && playlist != null) {
						// -1 stands for "no service on this track". Without a position, only the
						// DOWNLOADED status is stored, so the saved progress is not overwritten.
						int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if (position != -1) {
							audioCacheService.setStatusProgress(from, position, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(from, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					
					// "Deleted" stays on screen for 4500 ms, then the status is worked out again:
					// playing or paused from the service, otherwise the cache's status. Example:
					// after a delete while paused, the line returns to the PAUSED label.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
			    			@Override
			    			public final void run() {
			    				if (audioService != null) {
				    				if (audioService.isPlaying()) {
						    			setStatusStyle(CacheState.PLAYING);
				    				} else if (audioService.isPaused()) {
				    					setStatusStyle(CacheState.PAUSED);
				    				} else {
						    			if (audioCacheService != null) {
						    				CacheState newStatus = audioCacheService.getStatus(getCurrentFile());
						    				setStatusStyle(newStatus);
						    			}
				    				}
			    				} else {
					    			if (audioCacheService != null) {
					    				CacheState newStatus = audioCacheService.getStatus(getCurrentFile());
					    				setStatusStyle(newStatus);
					    			}
			    				}
				    			
				    			updateMenuItems();
			    			}
			    		}, 4500);
					}
					
					// A long toast confirms the delete next to the temporary status text.
					Toast.makeText(Podcast20681_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					CacheState status = CacheState.CANCELLED;	
					setStatusStyle(status);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						CacheState status = CacheState.ERROR;
						setStatusStyle(status);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The STATUS extra must be the name of a CacheState constant for valueOf to
				// succeed; a missing extra is ignored.
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
					if (statusString != null) {
						CacheState status = CacheState.valueOf(statusString);
						setStatusStyle(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	

	
	/**
	 * Skips ids already in the menu, so adding the same entry twice does not duplicate it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResourceId);
		}
	}

	/**
	 * startService always delivers the intent, so a PLAY action reaches the service either way.
	 * Binding is requested only once; when already bound no connection callback will follow, so
	 * the seek bar is refreshed directly.
	 */
	private void bindAudioService(Intent audioIntent) {
		startService(audioIntent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);	
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Chooses a path. Local files and assets play directly. Cached remote items play from the
	 * cache. Uncached remote items stream in STREAM mode or are downloaded in the other mode. Each
	 * play path saves the seek position as cache progress and sends the index, player type 2 and
	 * SEEK_TO.
	 */
	private void playTrack(PlayerType mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// The service gets this list first, so the TRACK_INDEX sent below refers to the same
		// items.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		Intent audioIntent;
		
		// No cache lookup is needed here, so this path works even while the cache service is
		// unbound.
		if (item.isLocalFile() || item.isAsset()) {
			audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			setStatusStyle(CacheState.PLAYING);
			bindAudioService(audioIntent);
			return;
		}
		
		// Every remote path needs the cache to check whether the file is stored, so without it the
		// user gets a toast and nothing plays.
		if (!item.isLocalFile() && 
				item.isRemote()) {
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			
			// A cached file is labelled STREAMING only if the service is already streaming this
			// same file; otherwise it is labelled PLAYING.
			if (audioCacheService.isCached(item.uri)) {
				audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				if (audioService != null) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (isCurrentFile(currentItem.uri) && audioService.isStreaming()) {
						setStatusStyle(CacheState.STREAMING);
					} else {
						setStatusStyle(CacheState.PLAYING);
					}
				} else {
					setStatusStyle(CacheState.PLAYING);
				}
				bindAudioService(audioIntent);
				return;
			}
			
			// In stream mode the label is PLAYING only when the service is already playing this
			// file locally; otherwise it is STREAMING.
			if (mode == PlayerType.STREAM) {
				audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				if (audioService != null) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (isCurrentFile(currentItem.uri) && audioService.isPlayingLocalFile()) {
						setStatusStyle(CacheState.PLAYING);
					} else {
						setStatusStyle(CacheState.STREAMING);
					}
				} else {
					setStatusStyle(CacheState.STREAMING);
				}
				bindAudioService(audioIntent);
				return;
			}
			
			// Reached only for an uncached remote item outside stream mode. canDownload rejects
			// items that are queued, downloading, downloaded or playing, and in that case nothing
			// happens.
			if (canDownload(item.uri)) {
				String fromUri = item.uri;
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				
				// Downloads start only when NetworkPolicy allows them; otherwise the
				// external-storage toast is shown.
				if (NetworkPolicy.isDownloadAllowed()) {
					audioCacheService.setProgress(item.uri, getSeekPosition());
					// A false return means the download was not started, and the user is told so.
					if (!audioCacheService.download(fromUri, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons, and points the surrounding container's
	 * click at the opposite action, so tapping the area pauses while playing and plays while
	 * stopped.
	 */
	private void updateControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// The listener is replaced on every call instead of being fixed in onCreate.
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns false while the cache is unbound, so the download options stay hidden until it
	 * connects.
	 */
	private boolean canDownload(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheState status = audioCacheService.getStatus(currentFile);
		return status != CacheState.QUEUED &&
				status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED &&
				status != CacheState.PLAYING;
	}
	
	/**
	 * Fills every text view for the item at index and then re-syncs status, progress, menus and
	 * playback controls. A null playlist or missing item returns before anything changes.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		
		final AudioItem currentTrack = playlist.getItem(index);
		if (currentTrack == null) {
			return;
		}
		
		// Assigned before the helpers below run, because they all resolve the current file from
		// this field.
		trackIndex = index;
		
		String title = currentTrack.title;
		String details = currentTrack.description;
		String dateString = "";
		// A parseable date becomes a relative span (minute resolution, abbreviated month); an
		// unparseable date is shown as its raw text.
		if (currentTrack.date != null && currentTrack.date.length() > 0) {
			java.util.Date itemDate = DateParser.parse(currentTrack.date);
			java.util.Date now = new java.util.Date();
			if (itemDate != null) {
				dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				// Date was in invalid format. Just use the raw text.
				dateString = currentTrack.date;
			}
		}
		
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		
		String artist = "";

		if (artist.length() > 0) {
			TextView heading = (TextView)findViewById(R.id.artist_heading);
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			View line = findViewById(R.id.artist_line);
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			TextView artistText = (TextView)findViewById(R.id.artist_text);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			TextView heading = (TextView)findViewById(R.id.artist_heading);
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			View line = findViewById(R.id.artist_line);
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			TextView artistText = (TextView)findViewById(R.id.artist_text);
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		String trackInfo = "";
		if (trackIndex != -1 && playlist != null) {
			// The label is one-based: index 0 in a 12-item list is formatted with the arguments 1
			// and 12.
			trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			textView = (TextView)findViewById(R.id.track_text);
			if (textView != null) {
				textView.setText(trackInfo);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			textView = (TextView)findViewById(R.id.track_text);
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		
		if (dateString != null && dateString.length() > 0) {
			textView = (TextView)findViewById(R.id.date_text);
			if (textView != null) {
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			textView = (TextView)findViewById(R.id.date_text);
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			// A null description is replaced with the "no description" string.
			if (details == null) {
				details = getString(R.string.no_description);
			}
			
			textView.setText(details);
		}

		refreshStatus(currentTrack.uri);
		
		// The progress bar stays visible only while the cache reports DOWNLOADING for this file.
		if (getCacheStatus(currentTrack.uri) != CacheState.DOWNLOADING) {
			// Not downloading, so hide the download progress info
			hideDownloadProgress();
		}
		
		// Put the duration in the total time box
		if (currentTrack.duration > 0) {
			// The duration is in seconds while the seek bar works in milliseconds; 90 s gives a
			// maximum of 90,000. updateSeekBar later uses the service's duration when this track
			// is loaded.
			setTotalTime(FormatUtils.formatDuration(currentTrack.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(currentTrack.duration * 1000);
			}
		}

		// Saved progress is applied after the maximum is set, so a stored position is not clipped
		// by an older, smaller maximum.
		restoreProgress(currentTrack.uri);

		updateGotoTrackItem();
		updateMenuItems();
		
		// Runs last so the service's current state overrides the cache-based status set above.
		updatePlaybackState();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(Podcast20681_Episode.this, analyticsId) + ")", "Show Track", title);
	}
	
	/**
	 * True only when the service is bound and holds the same list as this activity, whichever
	 * track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * False while the cache is unbound.
	 */
	private boolean isDownloading(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		
		return audioCacheService.getStatus(currentFile) == CacheState.DOWNLOADING;
	}
	
	/**
	 * Compares the playlist's own current index with the shown track, without asking the service.
	 */
	private boolean isPlaybackAtTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Both waiting and active downloads count; false while the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheState status = audioCacheService.getStatus(currentFile);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}
	
	/**
	 * Stricter than isPlaylistActive: the service's trackIndex must also equal the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}
	
	/**
	 * A null or empty name never matches, so broadcasts without a file name cannot be taken as the
	 * current track.
	 */
	private boolean isCurrentFile(String filename) {
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		
		String current = getCurrentFile();
		return filename.equals(current);
	}
	
	/**
	 * NONE stands in for "unknown" while the cache is unbound.
	 */
	private CacheState getCacheStatus(String currentFile) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(currentFile);
		}
		
		return CacheState.NONE;
	}
	
	/**
	 * Does nothing unless the service has this exact track loaded, so a tap cannot pause another
	 * episode.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null || !isPlayingCurrentTrack()) {
			return;
		}

		// The cache is marked PAUSED before the PAUSE intent goes out, so a status lookup made
		// before the next broadcast already reads PAUSED.
		if (audioCacheService != null) {
			audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
		}
		
		Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(audioIntent);
	}
	
	/**
	 * Returns the seek bar position in milliseconds, or 0 when the view is missing; playTrack
	 * sends it as SEEK_TO.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}
	
	/**
	 * Shows free text on the status line instead of a CacheState label.
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusView != null) {
			statusView.setText(message);
		}
	}
	
	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * item.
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
	 * Leaves the text unchanged while the cache is unbound.
	 */
	private void refreshStatus(String currentFile) {
		if (audioCacheService != null) {
			setStatusStyle(audioCacheService.getStatus(currentFile));
		}
	}
	
	/**
	 * Looks the bar up lazily so it can be hidden before any progress has been shown.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only positive saved positions move the bar; a stored 0 leaves the current value.
	 */
	private void restoreProgress(String currentFile) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(currentFile);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatDurationMillis(progress));
			}
		}
	}
	
	/**
	 * Changes the item and invalidates the menu only when its visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean prevState = gotoTrackItem.isVisible();
			// Visible when the service is bound, a track is shown, the service is playing this
			// list and the list's current index is another track.
			boolean currentState = audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaybackAtTrack();
			if (prevState != currentState) {
				gotoTrackItem.setVisible(currentState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String string) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}
	
	/**
	 * Brings the three download items up to date and invalidates the menu at most once, and only
	 * if something changed; onPrepareOptionsMenu then works out the same items again.
	 */
	private void updateMenuItems() {
		boolean mustUpdateMenu = false;
		// Without the cache or a playlist there is nothing to download or delete.
		if (audioCacheService == null || playlist == null) {
			// Hide download menu items when the cache or playlist is unavailable.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				mustUpdateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				mustUpdateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				mustUpdateMenu = true;
			}
		} else {
			String currentTrackUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// All three items apply only to remote tracks that are not cached yet.
			boolean downloadablePodcastTrack = item != null && item.isRemote() && !audioCacheService.isCached(currentTrackUri);

			if (downloadItem != null) {
				boolean prevDownloadVisible = downloadItem.isVisible();
				boolean currentDownloadVisible = downloadablePodcastTrack && canDownload(currentTrackUri);
				if (prevDownloadVisible != currentDownloadVisible) {
					downloadItem.setVisible(currentDownloadVisible);
					mustUpdateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean prevCancelDownloadVisible = cancelDownloadItem.isVisible();
				// Here the cancel item follows the DOWNLOADING state only.
				boolean currentCancelDownloadVisible = downloadablePodcastTrack && isDownloading(currentTrackUri);
				if (prevCancelDownloadVisible != currentCancelDownloadVisible) {
					cancelDownloadItem.setVisible(currentCancelDownloadVisible);
					mustUpdateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean prevVisible = deleteItem.isVisible();
				boolean visible = downloadablePodcastTrack && audioCacheService.isCached(getCurrentFile());
				if (prevVisible != visible) {
					deleteItem.setVisible(visible);
					mustUpdateMenu = true;
				}
			}
		}
		
		// One invalidation covers any number of changed items.
		if (mustUpdateMenu) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Lazily finds the view, because onStop does not keep it and the blinker reads the field.
	 */
	private void setCurrentTime(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}
	
	// Brings the controls and status in line with the audio service's current playback state.
	private void updatePlaybackState() {
		// Without the service there is no state to reflect, and the cache-based status stays as it
		// is.
		if (audioService == null) {
			return;
		}
		
		// The buttons follow isPlaying, so preparing and paused both show the play button.
		updateControls(audioService.isPlaying());
		PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			CacheState status = resolveStatus(getCurrentFile(), CacheState.PLAYING);
			setStatusStyle(status);
		} else if (playbackState == PlaybackState.Paused) {
			startBlink();
			CacheState status = CacheState.PAUSED;
			setStatusStyle(status);
		} else if (playbackState == PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			CacheState status = resolveStatus(getCurrentFile(), CacheState.STOPPED);
			setStatusStyle(status);
		} else if (playbackState == PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() &&
						(audioCacheService == null || !audioCacheService.isCached(item.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Puts the bar and the time label back to the start; the saved cache progress is left as it
	 * is.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Polls the service once per second while playing, and stops rescheduling once playback is
	 * paused or stopped.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Both references can go null after onStop; the poll then stops without posting again.
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingPlaylist = isCurrentPlaylist && audioService.trackIndex == trackIndex;
					if (isPlayingPlaylist) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(FormatUtils.formatDurationMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				
					// The next tick is posted on the seek bar, so it runs on the UI thread with
					// the view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Set the seek bar to the current play position of the current song
	// so the user can choose a new position. Then listen for user to
	// change seek bar and modify play position.
	private void updateSeekBar() {
		// Always looked up again, because onStop nulled the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {

			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isPlayingPlaylist = isCurrentPlaylist && audioService.trackIndex == trackIndex;
			// Service values are used only when the player is prepared and holds this exact track;
			// otherwise the saved cache position is used.
			boolean isPlaybackSession = audioService.isPrepared();
			
			// The maximum comes from the service's duration in milliseconds before the position is
			// set, so the position is not clipped.
			if (isPlaybackSession && isPlayingPlaylist) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(FormatUtils.formatDurationMillis(pos));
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
				
				// Polling starts only while playing; the updater stops itself once playback ends.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Other tracks show the stored position, so the user sees where playback would
				// resume.
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				// Without the cache only the bar is reset, and the time label keeps its text.
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.uri);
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
			
			// Seek and show the playback position as the user moves the seek bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				public final void onStopTrackingTouch(SeekBar bar) {
				}
				
				public final void onStartTrackingTouch(SeekBar bar) {
				}
				
				// Only user drags count. The service seeks only when this track is loaded;
				// otherwise the position is just shown and saved, and the next playTrack picks it
				// up through getSeekPosition.
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
					if (fromTouch && audioService != null) {
						if (isPlayingCurrentTrack()) {
							audioService.seekTo(progress);
						}
						
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
						
						// Saving on each change makes the dragged position persist even if
						// playback never starts.
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});
			
			// Show the pause button only while this track is playing.
			updateControls(audioService.isPlaying() && isPlayingPlaylist);
		}
	} 

	/**
	 * Makes the current time flash while playback is paused.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		// Restoring visibility matters because the blinker may have stopped on its hidden phase.
		// Nothing happens until the time view has been found.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// callback when an ad unit is loaded after the activity has been displayed
	@Override
	public void onDelayedAdLoad() {
		// The banner is loaded again into the same container once a delayed ad unit becomes
		// available.
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
    	// A swatch of -1 keeps the existing backgrounds of the controls and header, while the icon
    	// color is still passed on, where -1 means the theme color.
    	if (swatchColor != -1) {
	    	this.swatchColor = swatchColor;
	    	
	        LinearLayout frame = (LinearLayout)findViewById(R.id.music_controls);
	    	if (frame != null) {
	    		frame.setBackgroundColor(this.swatchColor);
	    	}
	    	
	        frame = (LinearLayout)findViewById(R.id.episode_header);
	    	if (frame != null) {
	    		frame.setBackgroundColor(this.swatchColor);
	    	}
	    }
    	
    	// Runs after any background change, so the text and icon colors are chosen together with
    	// it.
    	applyColors(iconColor);
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20681_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isParentReachable() {
		// The "material" key is passed to the shared NavigationChecker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	// Called when the activity is first created. 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast20681_activity_title);
        
        // The controls come from a ViewStub inflated with the episode_controls layout; if
        // inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	// The inflated root keeps the id from episode_controls instead of taking the stub's id.
        	stub.setInflatedId(View.NO_ID);
        	
        	View view = null;
        	view = stub.inflate();
        	
        	// A null view hides the stub, so the rest of onCreate finds no controls and skips
        	// them.
        	if (view == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        
		// Both buttons get click listeners and long-press context menus; updateControls later
		// rebinds the container's click.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Looked up only once per instance.
		if (analyticsId == -1) {
			analyticsId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast20681");
		}
        
        // Restores the shown index after recreation; onStart shows it once the playlist has been
        // fetched, because the index is no longer -1.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }
        
        // The explicit TRACK_INDEX extra and the manager's current playlist pick the episode when
        // there is no restored index.
        if (playlist != null && trackIndex == -1) {
	        Intent intent = getIntent();
	        if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20681_PlaylistManager.getCurrentPlaylist();
				
				showTrack(intentTrackIndex);
	        }
        }

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 takes the icon color from the toolbar theme until a swatch arrives through
		// onToolbarSwatchReady.
		applyColors(-1);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// Builds the long-press menu for the controls. Remote uncached tracks get download and
    	// stream choices; all others get play, pause and stop. Rewind and delete depend on the
    	// seek position and the cache.
    	super.onCreateContextMenu(menu, v, menuInfo);

    	// The title is set before the cache and playlist checks, so it also appears when those
    	// checks return early.
    	if (menu == null) return;
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
   		// Without the cache or a playlist, the menu has only its header.
   		if (audioCacheService == null || playlist == null) {
       		return;
       	}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
			// Both download variants need downloads to be enabled and a status that still allows
			// downloading.
			if (downloadsEnabled && canDownload(getCurrentFile())) {
	    		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	    		addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
    		// Cancel applies to both queued and active downloads.
    		if (isQueuedOrDownloading(getCurrentFile())) {
        		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
    		}

    		CacheState status = getCacheStatus(getCurrentFile());
			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			if (status != CacheState.STREAMING &&
					status != CacheState.DOWNLOADING &&
					status != CacheState.DOWNLOADED &&
					status != CacheState.PLAYING &&
					status != CacheState.PAUSED) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

    		// Pause and stop refer only to this exact track being loaded in the service.
    		if (isPlayingCurrentTrack() && audioService.isPlaying()) {
        		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    		}
    		if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
        		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    		}
		} else {
        	if (audioService == null) {
        		if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            		addMenuItem(menu, 15, R.string.audio_context_menu_play);
        		}
       		} else {
	    		if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
	        		addMenuItem(menu, 15, R.string.audio_context_menu_play);
	    		}
	    		if (isPlayingCurrentTrack() && audioService.isPlaying()) {
	        		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    		}
	    		if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	        		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    		}
        	}
    	}

    	// Rewind needs a non-zero position on the seek bar.
    	if (seekBar != null && seekBar.getProgress() > 0) {
       		addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    	}

    	// Delete applies to any cached file; remote uncached items never reach it.
    	if (audioCacheService.isCached(getCurrentFile())) {
    		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Ids 11 to 19 match those added in onCreateContextMenu. Cases 11, 14 and 15 fall through
    	// to the analytics event; the others return at once.
    	int menuItemIndex = item.getItemId();
        switch (menuItemIndex) {
			// Download and play: the download is started with a PendingIntent that plays this
			// track once it finishes.
			case 11: { // Download and play
				if (playlist == null) {
					return true;
				}
		    	AudioItem currentItem = playlist.getItem(trackIndex);
		    	if (currentItem == null) {
		    		return true;
		    	}

				// A fresh request code keeps this PendingIntent separate from earlier ones,
				// because equal intents with the same code would reuse one.
				int requestCode = RequestCodes.next();
				PendingIntent pi = Podcast20681.getPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
        		if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false, true, pi);
				} else {
					// While unbound, the same request goes to the cache service as a DOWNLOAD
					// intent with AUTOPLAY and the play intent as extras.
					Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
					audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pi);
					startService(audioIntent);
				}
	    		break;
	    	}
	    	case 12: { // Download Only
       	    	// Download only: it goes straight to the bound cache, or otherwise through a
       	    	// DOWNLOAD intent with AUTOPLAY false.
       	    	if (audioCacheService != null) {
   	        		audioCacheService.download(getCurrentFile(), false);
       	    	} else {
					Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(audioIntent);
       	    	}
       	    	return true;
       	    }
	    	case 13: { // Cancel Download 
       	    	if (audioCacheService != null) {
       	    		audioCacheService.cancelDownload(getCurrentFile());
       	    	}
	    		return true;
	    	}
	    	// Stream now: streaming is forced whatever the preferred mode.
	    	case 14: { // Stream now 
	    		playTrack(PlayerType.STREAM);
	    		break;
	    	}
	    	// Play: the user's preferred mode applies.
	    	case 15: { // Play 
	    		playTrack(playMode);
	    		break;
	    	}
	    	case 16: { // Pause 
	    		// The same guard as pausePlayback, so a pause from this menu cannot touch another
	    		// track.
	    		if (isPlayingCurrentTrack()) {
	    			pausePlayback();
	    		}
	    		return true;
	    	}
	    	case 17: { // Stop 
	    		// STOP is sent only while the service plays this list.
	    		if (isPlaylistActive()) {
	        		Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	        		startService(audioIntent);
	    		}
	    		return true;
	    	}
	    	case 18: { // Rewind 
	    		// isPlaylistActive also guarantees audioService is non-null for the seekTo call.
	    		if (isPlaylistActive()) {
	    			audioService.seekTo(0);
	    			
	    			if (audioCacheService != null && playlist != null) {
	    				AudioItem audioItem = playlist.getCurrentItem();
	    				if (audioItem != null) {
	    					audioCacheService.setProgress(audioItem.uri, 0);
	    				}
	    			}

	    			// The bar is reset only when the shown track is the one rewound; otherwise it
	    			// keeps that track's own position.
	    			if (getSeekBar() != null && 
	    				isPlayingCurrentTrack()) {
	    				seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    			}
	    		}
	    		return true;
	    	}
	    	// Delete: it goes to the bound cache, or otherwise through a DELETE intent; the
	    	// DELETED broadcast updates the screen.
	    	case 19: { // Delete 
	       	    	if (audioCacheService != null) {
	   	        		audioCacheService.deleteCachedFile(getCurrentFile());
	       	    	} else {
						Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
						startService(audioIntent);
	       	    	}
	    		    return true;
	    	}
	    	default:
	    		return super.onContextItemSelected(item);
        }

        // Reached only by cases that break: download and play, stream and play.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20681");
        return true;
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	// setIntent makes later getIntent calls, such as the one in onStart, see this intent.
    	if (intent != null) {
    		setIntent(intent);
    	} else {
    		return;
    	}

    	// A null current playlist keeps the existing one.
    	Playlist currentPlaylist = Podcast20681_PlaylistManager.getCurrentPlaylist();
    	if (currentPlaylist != null) {
    		this.playlist = currentPlaylist;
    	}
    	
        // Without an explicit index the shown episode stays.
        int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (intentTrackIndex != -1) {
        	showTrack(intentTrackIndex);
        }
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Keeps references to the goto, download, cancel and delete items so the updaters can
    	// toggle them later.
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // While shareEnabled is false, the share item is removed from the menu altogether.
        if (shareEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		
        		if (shareItem != null) {
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
        } else {
        	// Hide share item by removing it
        	menu.removeItem(R.id.share);
        }
        
        // The parent's three-argument overload finishes the menu setup with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	// Runs after each invalidation and recomputes visibility from scratch, overriding the
    	// incremental updates.
    	if (gotoTrackItem != null) {
	    	if (playlist == null || audioService == null) {
	    		gotoTrackItem.setVisible(false);	
	    	} else {
	    		boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentIndex = playlist.getCurrentIndex();
	    		// Only show "goto track" item if we are playing the current playlist but not this track
	    		gotoTrackItem.setVisible(playlistIsPlaying && currentIndex != -1 && currentIndex != trackIndex);
	    	}
    	}
    	
       	// With downloads disabled, or without the cache or a playlist, all three download items
       	// stay hidden.
       	if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            // Hide download menu items when downloads are disabled or the
            // cache or playlist is unavailable.
            if (downloadItem != null) {
            	downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
            	cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
            	deleteItem.setVisible(false);
            }
       	} else {
			String currentTrackUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Remote tracks that are not cached yet are the only ones the download, cancel and
			// delete items apply to.
			boolean downloadablePodcastTrack = item != null && item.isRemote() && !audioCacheService.isCached(currentTrackUri);

           	if (downloadItem != null) {
           		downloadItem.setVisible(downloadablePodcastTrack && canDownload(currentTrackUri));
           	}
           	if (cancelDownloadItem != null) {
           		// Here the cancel item covers queued downloads as well as active ones.
           		cancelDownloadItem.setVisible(downloadablePodcastTrack && isQueuedOrDownloading(currentTrackUri));
           	}
           	if (deleteItem != null) {
           		deleteItem.setVisible(downloadablePodcastTrack && audioCacheService.isCached(getCurrentFile()));
           	}
       	}
        // The parent prepares the menu after these visibility changes.
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	Intent intent = null;
        // Cases that return handle the action in place; preferences and share set an intent and
        // break, which leads to startActivity.
        switch (item.getItemId()) {
        case R.id.cancel_download:
       		if (audioCacheService != null) {
       			audioCacheService.cancelDownload(getCurrentFile());
       		}
         	return true;
        case R.id.delete:
	       	if (audioCacheService != null) {
	       		audioCacheService.deleteCachedFile(getCurrentFile());
	       	} else {
				intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
				startService(intent);
	       	}
	    	return true;
        case R.id.download:
       	    if (audioCacheService != null) {
       	    	audioCacheService.download(getCurrentFile(), false);
       	    } else {
				intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
				startService(intent);
       	    }
    		return true;
        case R.id.stop:
        	if (isPlaylistActive()) {
        		intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        		startService(intent);
        	}
        	return true;
        case R.id.rewind:
        	if (isPlaylistActive()) {
        		audioService.seekTo(0);
        		if (audioCacheService != null && playlist != null) {
        			AudioItem audioItem = playlist.getCurrentItem();
        			if (audioItem != null) {
        				audioCacheService.setProgress(audioItem.uri, 0);
        			}
        		}
        		if (getSeekBar() != null && isPlayingCurrentTrack()) {
        			seekBar.setProgress(0);
        			setCurrentTime("0:00");
        		}
        	}
        	return true;
        case R.id.goto_current_track:
    	    if (playlist != null) {
	    		int currentIndex = playlist.getCurrentIndex();
	    		if (currentIndex != -1) {
	    			showTrack(currentIndex);
	    		} else {
	                Toast.makeText(Podcast20681_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		}
	    	} else {
	            Toast.makeText(Podcast20681_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    		return true;
        // Opens the podcast preferences; the new play mode is read again in onStart when the user
        // returns.
        case R.id.preferences:
           	intent = new Intent(this, PodcastPreferences.class);
        	break;
        case R.id.share:
        	// Without a playlist, the activity title is shared.
        	String toShareText = "";
        	String toShareTitle = getTitle().toString();
        	if (playlist != null) {
        		AudioItem currentTrack = playlist.getItem(trackIndex);
        		if (currentTrack != null) {
		    		String title = currentTrack.title;
			    	String author = currentTrack.artist;
			    	String artist = currentTrack.album;
			    	String date = currentTrack.date;
			    	String url = currentTrack.uri;
			    	boolean haveAuthor = author != null && author.length() > 0;
			    	boolean haveArtist = artist != null && artist.length() > 0;
			    	boolean haveDate = date != null && date.length() > 0;
			    	// Adds a parenthesised suffix with the item's artist, album and formatted
			    	// date, skipping empty parts. Example: title "Ep 5" with artist "Ann", no
			    	// album and a parseable date becomes "Ep 5 (Ann, <date>) " followed by the
			    	// URI.
			    	if (haveAuthor || haveArtist || haveDate) {
			    		title += " (";
			    		if (haveAuthor) {
			    			title += author;
			    			if (haveArtist) {
			    				title += ", " + artist;
			    			}
			    			if (haveDate) {
			    				java.util.Date itemDate = DateParser.parse(date);
			    				if (itemDate != null) {
			    					title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    				}
			    			}
			    		} else if (haveArtist) {
			    			title += artist;
			    			if (haveDate) {
			    				java.util.Date itemDate = DateParser.parse(date);
			    				if (itemDate != null) {
			    					title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    				}
			    			}
			    		} else if (haveDate) {
			    			java.util.Date itemDate = DateParser.parse(date);
			    			if (itemDate != null) {
			    				title += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    			}
			    		}
			    		title += ")";
			    	}
			    	// A space separates the title text from the URI appended next.
			    	title += " ";
        			toShareText = title + url;
	        	}
        		
        		// The built text replaces the activity title as the text that is shared.
        		toShareTitle = toShareText;
        	}
        	
            // Plain text is wrapped in the listening_to string and sent as ACTION_SEND.
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, toShareTitle));
			break;
        default:
            return super.onOptionsItemSelected(item);
        }
        
        // Only the preferences and share cases get here, and both set the intent.
        startActivity(intent);
        
        return true;
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Stores the shown index so onCreate can restore it after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    	 
	// The activity becomes visible (it is displayed on screen)
	@Override
    public void onStart() {
        super.onStart();
        
        // The manager's current playlist is fetched only when none is held, so a playlist adopted
        // from the service is kept.
        if (playlist == null) {
        	playlist = Podcast20681_PlaylistManager.getCurrentPlaylist();
        }
        
        // A known index is shown again; otherwise the launch intent's TRACK_INDEX is used when
        // present.
        if (playlist != null) {
        	if (trackIndex != -1) {
        		showTrack(trackIndex);
        	} else {
		        Intent intent = getIntent();
		        if (intent != null) {
		        	int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (intentTrackIndex != -1) {
		        		showTrack(intentTrackIndex);
		        	}
		        }
        	}
        }
        
        // Read on every start, so preference changes apply when the user comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The service is bound once per start/stop cycle with a START intent and player type 2;
        // onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
        	serviceBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);	
        }
        
        // Bind to LocalService
        if (!cacheBound && !cacheBindRequested) {
        	// The cache is started and bound with BIND_IMPORTANT, so it keeps running on its own
        	// and its connection is given high importance.
        	cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT|Context.BIND_AUTO_CREATE);	
        } else if (cacheBound && audioCacheService != null) {
			// Switch to audio cache and preload podcast cache
			audioCacheService.switchFile("audio_cache.dat");
			// When already bound, the same two cache files are switched and preloaded that a new
			// connection would handle.
			audioCacheService.preloadFile("Podcast20681_cache.dat");
        }
        
        // Each receiver is registered once per start; onStop unregisters it and nulls the field so
        // the next start registers a fresh one.
        if (audioReceiver == null) {
	        IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
	        String action = "com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED";
	        playerIntentFilter.addAction(action);
	        action = "com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED";
	        playerIntentFilter.addAction(action);
	        action = "com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED";
	        playerIntentFilter.addAction(action);
	        action = "com.mivorio.dev430593.app578365.broadcast.ERROR";
	        playerIntentFilter.addAction(action);
	        // Only intents carrying CATEGORY_DEFAULT or no category pass this filter.
	        playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	broadcastManager.registerReceiver(audioReceiver, playerIntentFilter);
	        }
        }
        
        // This filter lists DOWNLOADED, PROGRESS, CANCELLED and ERROR from the downloader.
        if (downloadReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloadReceiver = new FileDownloaderReceiver();
	        if (downloadReceiver != null) {
	        	broadcastManager.registerReceiver(downloadReceiver, intentFilter);
	        }
        }
        
        // This filter lists DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, CANCELLED and
        // ERROR from the cache.
        if (cacheReceiver == null) {
	        IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
	        String action = "com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE";
	        cacheIntentFilter.addAction(action);
	        action = "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE";
	        cacheIntentFilter.addAction(action);
	        action = "com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED";
	        cacheIntentFilter.addAction(action);
	        action = "com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED";
	        cacheIntentFilter.addAction(action);
	        action = "com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR";
	        cacheIntentFilter.addAction(action);
	        cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	        	broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
	        }
        }
        
        // Uses whatever service is bound at this point; if it connects later, onServiceConnected
        // calls updateSeekBar again.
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
    

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved while the service reference is still held; it is cleared a few lines
		// below.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// A bind still pending is also released, and all four fields are reset so the next onStart
		// binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		// The same reset for the cache, so the next start binds and preloads it again.
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		// Unregistering stops broadcasts from reaching a stopped activity; nulling the field lets
		// onStart register again.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
        if (downloadReceiver != null) {
        	broadcastManager.unregisterReceiver(downloadReceiver);
	        downloadReceiver = null;
        }
        
        if (cacheReceiver != null) {
        	broadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }

        // These cached views are looked up again after restart; seekBar being null also makes
        // progressUpdater stop rescheduling.
        statusView = null;
        seekBar = null;
	}
	
	// The activity is about to be destroyed.
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
}
