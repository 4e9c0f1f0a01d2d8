/*
 * Shows one episode from a podcast playlist and lets the user play, pause, stream, download or
 * delete its audio. In onStart the activity binds a playback service and an audio-cache service
 * and registers three local-broadcast receivers; onStop unbinds and unregisters all of them, so
 * the service fields are null outside that window and every helper checks them first. Most
 * receiver branches act only when the event's URI extra equals getCurrentFile(), the URI of the
 * track shown here. showTrack is the central refresher: it sets trackIndex, fills the text views,
 * restores saved progress and resyncs buttons, menu items and status from both services.
 * startPlayback chooses between direct play, cached play, streaming and download-first, based on
 * the item type, the cache state and the preferred player type.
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

public class Podcast21737_Episode extends MivorioActivity
{
	/**
	 * Turns cache-service broadcasts into status-label and menu updates for the shown track.
	 * Events about other episodes fall through every branch and change nothing on this screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED carries the name of a cache data file rather than an episode URI. It is
			// matched against FILENAME and CACHE_FILENAME, the two files the cache service is told
			// to switch to and preload on each connection and in onStart.
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals(FILENAME) || fileName.equals(CACHE_FILENAME))
						updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				// getCurrentFile() returns "" when no item is shown, so the non-empty test stops
				// an empty extra from matching an empty current file. The same guard appears in
				// each URI-keyed branch below.
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
						updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// The progress bar is hidden first, then the menu is refreshed so the
						// download entry can disappear now that the file is cached, and then the
						// label changes to DOWNLOADED.
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						// The DOWNLOADED state is recorded together with the live playback
						// position when one is known. -1 means no audio service is on this track, so only
						// the state is stored.
						if (audioCacheService != null && playlist != null)
						{
							int progress = -1;
							if (isThisTrackActive())
								progress = audioService.getPosition();
							if (progress != -1)
								audioCacheService.setStatusProgress(fromUri, progress,
									CacheItem.CacheState.DOWNLOADED);
							else
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// The deletion notice is shown for 4500 ms, then replaced. The delayed
						// runnable re-reads both service fields when it runs, because onStop may
						// have nulled them during the delay.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										// Priority when restoring the label: live PLAYING, then
										// live PAUSED, then the stored cache state. Without a
										// playback service only the cache state is used, and with
										// neither service the label keeps the deletion notice.
										if (audioService.isPlaying())
											setStatusText(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheItem.CacheState.PAUSED);
										else if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									updateCacheMenuItems();
								}
							}, 4500);
						}

						String message = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast21737_Episode.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// A non-empty ERROR_MESSAGE extra is wrapped in the error_message format.
						// A missing or empty one falls back to the generic ERROR label.
						String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							setStatusText(CacheItem.CacheState.ERROR);
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
					{
						String text = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
						if (text != null)
						{
							// CacheState.valueOf needs the exact constant name. Any other text in
							// the STATUS extra throws IllegalArgumentException inside onReceive.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(text);
							setStatusText(status);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors playback-service broadcasts into the play/pause buttons, the seek bar and the status
	 * label. A few branches also follow the service to another track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				// Player type 2 is the value this activity always writes into the service and its
				// intents. A state change is applied only when it comes from that player type, the
				// playlist's current index equals the shown track, and the service's item is the
				// same as the playlist's current item.
				int type = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				if (type == 2 && playlist != null && audioItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioItem.isSameAs(playlist.getCurrentItem()))
				{
					stateChanged(state);
					// When playback starts, the go-to-current-track entry is re-evaluated, because
					// the service's position in the playlist may now differ from the track being
					// viewed.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					// Any state event for another track or player leaves this screen showing its
					// own track as idle: progress 0, the play button, and a blinking time.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				// isPlayingFile only compares against the shown track, so position ticks for other
				// episodes are ignored here.
				if (isPlayingFile(fileName))
				{
					// The tick is a position in milliseconds, the same unit as the seek bar's max.
					// For example, 65000 moves the thumb to 65 seconds.
					int tick = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(tick);
						setCurrentTime(FormatUtils.formatDurationMillis(tick));
					}
					// The position is also stored in the cache service, so restoreProgress and
					// updateSeekBar can put the thumb back there after the screen is left or
					// rebuilt.
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(fileName, tick);
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update for this broadcast
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
			{
				// -1 is the fallback when the extra is missing. The screen jumps only when the
				// service is on this same playlist, and showTrack ignores any index for which
				// playlist.getItem returns null.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive())
					showTrack(newTrackIndex);
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
			{
				// Marks an error only while the playback service is bound. The label is the only
				// thing changed.
				if (audioService != null)
					setStatusText(CacheItem.CacheState.ERROR);
			}
		}
	}

	/**
	 * Shows byte-level download progress for the shown track as a status message and a horizontal
	 * progress bar. It also clears the bar when a download is cancelled or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
						// A total of zero or less means the size is unknown, so only the
						// downloaded byte count is shown and the bar is left alone.
						if (totalBytes > 0)
						{
							String text = FormatUtils.formatByteProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(text);

							// ProgressBar takes int values, so the long byte counts are narrowed
							// through toIntChecked before use.
							int progress = FormatUtils.toIntChecked(progressBytes);
							int max = FormatUtils.toIntChecked(totalBytes);
							if (downloadProgressBar == null)
								downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgressBar != null)
							{
								downloadProgressBar.setMax(max);
								downloadProgressBar.setProgress(progress);
								// The bar hides itself once progress reaches max. For example,
								// 5000000 of 20000000 bytes stays visible at a quarter, while
								// 20000000 of 20000000 sets it to GONE.
								downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String text = FormatUtils.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(text);
						}

						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							setStatusText(CacheItem.CacheState.ERROR);

						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Bound to the buttons container by updatePlayPauseButtons while the track is playing. It is
	 * also attached directly to the pause button in onCreate.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Plays using the preferred player type, which onStart reloads from PodcastPreferences each
	 * time the activity starts.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21737");
		}
	}

	/**
	 * Gates the download entries in both the context menu and onPrepareOptionsMenu. Being static,
	 * it is shared by every instance of this activity.
	 */
	private static boolean offlineDownloadsEnabled;
	/**
	 * Cache data files selected on the cache service at every bind and in onStart. The LOADED
	 * broadcast is matched against these two names.
	 */
	private static final String FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME = "Podcast21737_cache.dat";
	/**
	 * EXTRA_TRACK_INDEX is read from launching intents. PREFS_TRACK_INDEX is the key used in the
	 * saved-instance Bundle.
	 */
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
	private static final String PREFS_TRACK_INDEX = "Track";
	/**
	 * Set from the binder in the connection callback and cleared in onStop and
	 * onServiceDisconnected. Every use has to tolerate null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioServiceConnected;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * True once bindService has been called but before the connection arrives. Together with
	 * audioServiceConnected it stops onStart or startAudioService from binding twice, and it tells
	 * onStop an unbind is owed.
	 */
	private boolean audioServiceStartRequested;
	/**
	 * Plays the same role for the cache binding as audioServiceStartRequested does for the
	 * playback binding.
	 */
	private boolean audioCacheBindRequested;
	/**
	 * Starts as STREAM but is overwritten in onStart from the play-mode preference. startPlayback
	 * only streams an uncached remote file when it is STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * -1 means no track is shown. It is assigned by showTrack and by state restore in onCreate,
	 * and it indexes into playlist.
	 */
	private int trackIndex = -1;
	/**
	 * Static, so one checker is shared by all instances for the isParentReachable test.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
	private boolean shareEnabled = false;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgressBar;
	/**
	 * Flipped on every blinker tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created on the thread that builds the activity, the main thread, so delayed runnables posted
	 * to it may touch views.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private Blinker blinker;
	/**
	 * Ids for context-menu entries only. The options menu uses its R.id values instead.
	 */
	private static final int ITEM_ID_DOWNLOAD_AND_PLAY_ = 11;
	private static final int ITEM_ID_DOWNLOAD = 12;
	private static final int ITEM_ID_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_ID_STREAM = 14;
	private static final int ITEM_ID_PLAY = 15;
	private static final int ITEM_ID_PAUSE = 16;
	private static final int ITEM_ID_STOP = 17;
	private static final int ITEM_ID_REWIND = 18;
	private static final int ITEM_ID_DELETE = 19;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every updater
	 * checks them before use.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private int toolbarColor;

	public Podcast21737_Episode()
	{
		// The blink runnable uses INVISIBLE rather than GONE, so the time view keeps its space and
		// the layout does not jump. blinkVisible starts false, so the first tick hides the view
		// and the next shows it.
		blinker = new Blinker(new Runnable()
		{
			@Override
			public void run()
			{
				// The view is looked up lazily by setCurrentTime and cleared nowhere else, so a
				// tick before the first time update does nothing.
				if (currentTimeView == null)
					return;

				int state = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(state);
				blinkVisible = !blinkVisible;
			}
		});
	}

	/**
	 * Chooses how to play the shown track. Local files and assets play directly. For a remote item
	 * that is not a live stream, a cached copy plays first, then streaming is used in STREAM mode,
	 * otherwise a download is requested. Other item types and invalid indexes do nothing.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The service is handed this playlist and player type 2 before any PLAY intent.
				// The intent itself carries only an index into the list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem playItem = playlist.getItem(trackIndex);
			if (playItem != null)
			{
				if (playItem.isLocalFile() || playItem.isAsset())
				{
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

					// The seek bar may already hold a restored position, so playback resumes
					// there. The same value is written to the cache service so the stored progress
					// matches.
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
					if (audioCacheService != null)
						audioCacheService.setProgress(playItem.uri, seekPos);

					CacheItem.CacheState newStatus = CacheItem.CacheState.PLAYING;
					setStatusText(newStatus);

					startAudioService(intent);
				}
				else if (!playItem.type.isLiveStream() && playItem.isRemote())
				{
					// Remote items need the cache service to decide between cached play, streaming
					// and download. Without it the user gets a toast and nothing starts.
					if (audioCacheService != null)
					{
						boolean fileCached = audioCacheService.isCached(playItem.uri);
						if (fileCached)
						{
							Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

							int seekPos = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(playItem.uri, seekPos);

							CacheItem.CacheState newStatus = CacheItem.CacheState.PLAYING;
							// The label reads STREAMING when the service is already streaming this
							// same file, and PLAYING otherwise, for example when it is switching
							// to the cached copy.
							if (audioService != null && isPlayingFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming())
								newStatus = CacheItem.CacheState.STREAMING;
							setStatusText(newStatus);

							startAudioService(intent);
						}
						else if (playerType == PlayerType.STREAM)
						{
							// This branch is reached only when the file is not cached and the
							// preferred mode is STREAM.
							Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

							int seekPos = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(playItem.uri, seekPos);

							CacheItem.CacheState newStatus;
							// If the service is already on this file and playing a local copy,
							// PLAYING is shown. Otherwise streaming is about to start, so
							// STREAMING is shown.
							if (audioService != null && isPlayingFile(audioService.getCurrentItem().uri))
							{
								if (audioService.isPlayingLocalFile())
									newStatus = CacheItem.CacheState.PLAYING;
								else
									newStatus = CacheItem.CacheState.STREAMING;
							}
							else
								newStatus = CacheItem.CacheState.STREAMING;

							setStatusText(newStatus);

							startAudioService(intent);
						}
						else if (canStartDownload(playItem.uri))
						{
							// Reached when the file is not cached, the mode is not STREAM, and
							// canStartDownload allows a new download for this URI.
							String uri = playItem.uri;
							if (uri != null && uri.length() > 0)
							{
								// External storage is checked before the cache service is asked to
								// download, and the saved position is recorded first so later
								// playback can resume from it.
								if (NetworkPolicy.isExternalStorageAvailable())
								{
									audioCacheService.setProgress(playItem.uri, getSeekPosition());
									boolean ok = audioCacheService.download(uri, true);
									if (!ok)
									{
										Toast.makeText(this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pausePlayback()
	{
		// Pausing applies only when the service holds this playlist and this track index, so
		// pausing from this screen cannot interrupt another episode.
		boolean isActive = audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
		if (isActive)
		{
			if (audioCacheService != null)
			{
				// PAUSED is stored in the cache before the PAUSE intent is sent, so the status is
				// recorded even though the service handles the intent later.
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			// The PAUSE command goes through startService rather than the bound reference.
			startService(intent);
		}
	}

	private int getSeekPosition()
	{
		// 0 when the seek bar cannot be found, so playback then starts from the beginning.
		int seekPos = 0;
		if (getSeekBar() != null)
			seekPos = seekBar.getProgress();
		return seekPos;
	}

	private boolean isPlayingFile(String fileName)
	{
		String currentFile = getCurrentFile();
		// Compares only with the track shown here and does not consult the playback service. A
		// null or empty name never matches.
		return fileName != null && fileName.length() > 0 && fileName.equals(currentFile);
	}

	private String getCurrentFile()
	{
		// Returns "" rather than null when there is no playlist or no item at trackIndex. Callers
		// compare against it with equals.
		String currentFile = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				currentFile = item.uri;
		}
		return currentFile;
	}

	private void updateStatusFor(String fileName)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(fileName);
			setStatusText(status);
		}
	}

	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY leave the label empty. Every other state shows its own label text.
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}

	private void setStatusMessage(String text)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	/**
	 * The bar is looked up lazily and kept in a field. Hiding does nothing if the layout has no
	 * download_progress view.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(View.GONE);
	}

	private void stopBlink()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	/**
	 * Starting the blink also forces the view visible at once, so a view left hidden by an earlier
	 * blink reappears.
	 */
	private void startBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * NONE stands in for any state while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String fileName)
	{
		CacheItem.CacheState state;
		if (audioCacheService != null)
			state = audioCacheService.getStatus(fileName);
		else
			state = CacheItem.CacheState.NONE;
		return state;
	}

	/**
	 * Tint for the play/pause icons and colour for the time, status, track and date texts.
	 * applyColors overwrites it from the toolbar theme or the swatch colour.
	 */
	private int iconColor = -536870913;
	/**
	 * True when the service holds this playlist, whichever track it is on. The Stop and Rewind
	 * actions use this weaker test.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Uses the playlist's own current index, not the service, so it works while unbound.
	 */
	private boolean isCurrentPlaylistTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Needs the same playlist and the same track index in the service. This is the test for
	 * actions that must touch only the episode shown here.
	 */
	private boolean isThisTrackActive()
	{
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
	}

	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();
			// Visible when the service is on this playlist but at another track. For example, with
			// the service on index 2 and the user viewing index 5 it shows, and at index 2 it
			// hides.
			boolean newVisible = audioService != null &&
				trackIndex != -1 &&
				isPlaylistActive() &&
				!isCurrentPlaylistTrack();
			// The options menu is invalidated only when visibility actually changes, which avoids
			// rebuilding it on every broadcast.
			if (visible != newVisible)
			{
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateCacheMenuItems()
	{
		boolean invalidate = false;
		// The invalidated menu is re-prepared by onPrepareOptionsMenu, which recomputes all three
		// items with its own rules, including the offlineDownloadsEnabled gate.
		if (audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);

			// Download, cancel and delete all require a remote item with no cached copy. Local
			// files and cached episodes show none of them.
			boolean uncachedRemoteFile = audioItem != null && audioItem.isRemote() &&
				!audioCacheService.isCached(fileName);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				// Download appears only while the cache state still permits a new download, as
				// judged by canStartDownload.
				boolean newVisible = uncachedRemoteFile && canStartDownload(fileName);
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Unlike the context menu, this refresh offers Cancel only while the state is
				// DOWNLOADING, not while it is QUEUED.
				boolean newVisible = uncachedRemoteFile && isDownloading(fileName);
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = uncachedRemoteFile && audioCacheService.isCached(getCurrentFile());
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		}
		else
		{
			// Without a cache service or a playlist nothing can be downloaded or deleted, so any
			// visible cache entries are hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleResId)
	{
		// Skips an id already in the menu, so an entry is never added twice.
		if (contextMenu.findItem(itemId) == null)
			contextMenu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
	}

	/**
	 * QUEUED or DOWNLOADING both count as in progress, which is the test for offering Cancel in
	 * the context menu. False while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		boolean result = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(fileName);
			result = status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING;
		}
		return result;
	}

	private boolean isDownloading(String fileName)
	{
		boolean result = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(fileName);
			result = status == CacheItem.CacheState.DOWNLOADING;
		}
		return result;
	}

	private boolean canStartDownload(String fileName)
	{
		boolean result = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(fileName);
			// Any state except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, so
			// NONE, ERROR and CANCELLED do. False while the cache service is unbound.
			result = status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
		}
		return result;
	}

	private void applyColors(int color)
	{
		// -1 asks for the colour from the toolbar theme. If that attribute resolves to 0, the
		// current iconColor is kept.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				iconColor = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
			}
		}
		else
			iconColor = color;

		// Icons are tinted with SRC_IN, so their shape is kept and every opaque pixel takes
		// iconColor.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(iconColor);
	}

	private SeekBar getSeekBar()
	{
		// Looked up lazily. onStop nulls the field, so the view is found again after a restart.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateSeekBar()
	{
		// Always re-finds the seek bar. Nothing else happens while the playback service is
		// unbound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isSameList = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = isSameList &&
					audioService.trackIndex == trackIndex;

				// With a prepared service on this track, max, position and total time come from
				// the live player. Otherwise the position stored in the cache service is shown.
				if (audioService.isPrepared() && isCurrent)
				{
					// Duration is in milliseconds. showTrack sets max from the item's seconds
					// times 1000, so both agree: 1800 seconds becomes a max of 1800000.
					seekBar.setMax(audioService.getDuration());

					int position = audioService.getPosition();
					String currentTime;
					if (position > 0)
					{
						seekBar.setProgress(position);
						currentTime = FormatUtils.formatDurationMillis(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					setTotalTime(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");

					// The progress runnable is posted on the seek bar and keeps re-posting itself
					// each second while playback continues.
					if (audioService.isPlaying())
						seekBar.postDelayed(updateProgressRunnable, 1000);
				}
				else
				{
					// Off the live track, the stored progress is shown, and 0 or less resets the
					// thumb and the time to 0:00.
					AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
					if (audioCacheService != null && item != null)
					{
						int progress = audioCacheService.getProgress(item.uri);
						String currentTime;
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							currentTime = FormatUtils.formatDurationMillis(progress);
						}
						else
						{
							seekBar.setProgress(0);
							currentTime = "0:00";
						}
						setCurrentTime(currentTime);
					}
					else
						seekBar.setProgress(0);
				}

				// The listener is installed on each call and replaces any earlier one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags are handled, so programmatic setProgress calls from
						// ticks and restores do not seek.
						if (fromUser && audioService != null)
						{
							boolean isSameList = playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrent = isSameList && audioService.trackIndex == trackIndex;
							// Seeking the live player happens only when it is on this track.
							// Off-track drags just store the new position, and startPlayback later
							// reads it from the seek bar.
							if (isCurrent)
								audioService.seekTo(progress);

							setCurrentTime(FormatUtils.formatDurationMillis(progress));

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Shows pause only when the service is playing this very track on this playlist.
				boolean isPlaying = audioService.isPlaying() && isSameList &&
					(audioService.trackIndex == trackIndex);
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// The whole controls area acts as one toggle by swapping its click listener to match the
		// visible button.
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		// Exactly one of play and pause is visible at a time.
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private void showTrack(int newTrackIndex)
	{
		if (playlist != null)
		{
			// An index with no item leaves the screen unchanged, including trackIndex.
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null)
			{
				this.trackIndex = newTrackIndex;
				String title = item.title;
				String description = item.description;
				String date = "";
				// The item's date string is parsed and shown relative to now with minute
				// resolution. If parsing fails, the raw string is shown as it is.
				if (item.date != null && item.date.length() > 0)
				{
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if (parsedDate != null)
						date = DateUtils.getRelativeTimeSpanString(
							parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.date;
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);
				textView = (TextView) findViewById(R.id.track_text);
				// The counter is 1-based. For example, trackIndex 0 in a 12-item playlist passes 1
				// and 12 to the x_of_y format.
				if (trackIndex != -1 && playlist != null)
				{
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
					textView.setText(description != null ? description : getString(R.string.no_description));
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				String uri = item.uri;
				// The status label and the download bar follow the cache state for the new URI.
				// The bar stays only while that state is DOWNLOADING.
				updateStatusFor(uri);

				CacheItem.CacheState newState = getCacheState(item.uri);

				if (newState != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();

				int durationSeconds = item.duration;
				// item.duration is in seconds and the seek bar works in milliseconds. A duration
				// of 0 or less leaves the previous total and max in place.
				if (durationSeconds > 0)
				{
					setTotalTime(FormatUtils.formatDuration(durationSeconds));
					if (getSeekBar() != null)
						seekBar.setMax(durationSeconds * 1000);
				}

				// This runs after the max is set, because SeekBar clamps progress to its max.
				restoreProgress(uri);

				// Refreshes the menus, then pulls the live player state, because a track change
				// may have moved this screen on or off the playing item.
				updateGotoTrackItem();
				updateCacheMenuItems();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, accentColor) + ")",
					"Show Track", title);
			}
		}
	}

	private Runnable updateProgressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// onStop nulls seekBar and audioService, which ends the one-second polling loop at its
			// next run.
			if (seekBar == null || audioService == null)
				return;
			if (!(audioService.isPlaying() || audioService.isPaused()))
				return;

			boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrent = isSameList && audioService.trackIndex == trackIndex;
			// The position is read only for this track. On any other track the loop just keeps
			// ticking without touching the view.
			if (isCurrent)
			{
				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			// The loop re-posts itself only while playing. A paused player gets one last update
			// and then the loop ends until updateSeekBar restarts it.
			if (audioService.isPlaying())
				seekBar.postDelayed(updateProgressRunnable, 1000);
		}
	};

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void stateChanged(String newState)
	{
		// The STATE extra must hold an exact PlaybackState name. Anything else makes valueOf
		// throw.
		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
		boolean isPlaying = state == AudioService.PlaybackState.Playing;
		updatePlayPauseButtons(isPlaying);

		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			startBlink();
			String fileName = getCurrentFile();
			// The stored cache state wins over the default. For example, a downloaded file that is
			// playing shows DOWNLOADED, and only NONE falls back to PLAYING.
			setStatusText(resolveCacheState(fileName, CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			// Pausing freezes the blink, leaving the time view in whatever visibility the last
			// tick set.
			setStatusText(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			// On Stopped the progress returns to 0:00 and the time blinks. The label shows the
			// stored cache state or is emptied, because STOPPED has no text.
			resetSeekBar();
			startBlink();
			String fileName = getCurrentFile();
			setStatusText(resolveCacheState(fileName, CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			// Buffering text is shown only for remote items with no cached copy. Local and cached
			// items keep their current label while preparing.
			startBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null &&
					item.isRemote() &&
					(audioCacheService == null || !audioCacheService.isCached(item.uri)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState)
	{
		// NONE also covers an unbound cache service, so the default state is used then.
		CacheItem.CacheState result = audioCacheService != null ?
			audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
		if (result == CacheItem.CacheState.NONE)
			result = defaultState;
		return result;
	}

	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			// Reads the state straight from the bound service instead of a broadcast, so the
			// screen catches up after showTrack or a reconnect. It does nothing while the service
			// is unbound.
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);

			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink();
				String fileName = getCurrentFile();
				setStatusText(resolveCacheState(fileName, CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlink();
				setStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlink();
				String fileName = getCurrentFile();
				setStatusText(resolveCacheState(fileName, CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null &&
						item.isRemote() &&
						(audioCacheService == null || !audioCacheService.isCached(item.uri)))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void startAudioService(Intent intent)
	{
		// The service is started as well as bound, so it keeps playing after this activity unbinds
		// in onStop.
		startService(intent);
		// When not yet connected, the seek bar is refreshed later by onServiceConnected. The flag
		// stops onStart from binding a second time.
		if (!audioServiceConnected)
		{
			audioServiceStartRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	private void restoreProgress(String uri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(uri);
			// Only a positive stored position is applied. 0 leaves the seek bar where showTrack
			// put it.
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatDurationMillis(progress));
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast21737_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The possible parent activities come from a string-array resource, not from code.
	 */
	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * -1 until onCreate looks up this activity's index. It is then used when building the
	 * analytics title in showTrack.
	 */
	int accentColor = -1;

	@Override
	public void onBackPressed()
	{
		// The activity finishes before the default back handling runs.
		this.finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		PlayerType playerTypeLocal;
		// Play uses the preferred player type, while Stream forces STREAM whatever the preference
		// says.
		switch (item.getItemId())
		{
			case ITEM_ID_PLAY:
				playerTypeLocal = playerType;
				startPlayback(playerTypeLocal);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast21737");
				return true;
			case ITEM_ID_STREAM:
				playerTypeLocal = PlayerType.STREAM;
				startPlayback(playerTypeLocal);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast21737");
				return true;
			case ITEM_ID_DOWNLOAD_AND_PLAY_:
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null)
					{
						// A fresh request code keeps this PendingIntent from matching one created
						// earlier, since the request code is part of a PendingIntent's identity.
						int requestCode = RequestCodes.next();
						final PendingIntent playIntent = Podcast21737.createPlayPendingIntent(
							this, playlist, trackIndex, playItem.title, requestCode);

						// Without a bound cache service, the same download-and-autoplay request is
						// sent as an explicit DOWNLOAD intent carrying the URI and the pending
						// play intent.
						if (audioCacheService != null)
							audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
						else
						{
							Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast21737");
					}
				}
				return true;
			case ITEM_ID_DOWNLOAD:
				// The plain download sends AUTOPLAY false on the intent path.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFile(), false);
				else
				{
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case ITEM_ID_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case ITEM_ID_PAUSE:
				// Pause acts only when the service holds this exact track.
				if (isThisTrackActive())
				{
					pausePlayback();
				}
				return true;
			case ITEM_ID_STOP:
				// Stop is sent whenever the service holds this playlist, even when it is on
				// another track.
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case ITEM_ID_REWIND:
				if (isPlaylistActive())
				{
					// Rewind seeks the service's current item and resets the stored progress of
					// the playlist's current item. The seek bar is reset only when that item is
					// the one shown.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem playingItem = playlist.getCurrentItem();
						if (playingItem != null)
							audioCacheService.setProgress(playingItem.uri, 0);
					}

					if (getSeekBar() != null && isThisTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case ITEM_ID_DELETE:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFile());
				else
				{
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Receivers are later registered with this local manager, so they only hear broadcasts
		// sent inside this app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21737_activity_title);

		// The controls layout is inflated into a stub. Later lookups of play, pause, buttons and
		// seekbar depend on it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{ // inflation failed
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on any of the controls opens the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// -1 is the sentinel for an unresolved colour index.
		if (accentColor == -1)
			accentColor = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast21737");

		if (savedInstanceState != null)
		{
			// onSaveInstanceState always writes this key, so a restore yields the saved index,
			// which is -1 when no track was shown.
			trackIndex = savedInstanceState.getInt(PREFS_TRACK_INDEX);
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// With a playlist but no track yet, the track comes from the launching intent, and the
		// playlist is re-read from the manager first.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				final int defaultTrackIndex = -1;
				int newTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, defaultTrackIndex);
				playlist = Podcast21737_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentLayout);

		// The hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks for the theme colour. onToolbarSwatchReady may replace it later.
		applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// Nothing beyond the header-less super menu is added if the menu is null.
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The entries depend on the cache service. While it is unbound the menu has only what
		// super added.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Uncached remote episodes get download, cancel and stream entries. Local or cached
			// ones get play.
			boolean uncachedRemoteFile = audioItem != null && audioItem.isRemote() &&
				!audioCacheService.isCached(getCurrentFile());
			if (uncachedRemoteFile)
			{
				if (offlineDownloadsEnabled && canStartDownload(getCurrentFile()))
				{
					addMenuItem(menu, ITEM_ID_DOWNLOAD_AND_PLAY_,
						R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, ITEM_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, ITEM_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				CacheItem.CacheState cacheState;
				// Stream is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED,
				// PLAYING or PAUSED. For example, NONE, QUEUED or ERROR still show it.
				boolean canStream = audioCacheService != null &&
					((cacheState = audioCacheService.getStatus(getCurrentFile())) != CacheItem.CacheState.STREAMING &&
						cacheState != CacheItem.CacheState.DOWNLOADING &&
						cacheState != CacheItem.CacheState.DOWNLOADED &&
						cacheState != CacheItem.CacheState.PLAYING &&
						cacheState != CacheItem.CacheState.PAUSED);
				if (canStream)
					addMenuItem(menu, ITEM_ID_STREAM, R.string.audio_context_menu_stream);
				// Pause needs this track to be playing. Stop also accepts a paused track.
				if (isThisTrackActive() && audioService.isPlaying())
					addMenuItem(menu, ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
				if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, ITEM_ID_STOP, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					if (!isThisTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, ITEM_ID_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isThisTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, ITEM_ID_PLAY, R.string.audio_context_menu_play);
					if (isThisTrackActive() && audioService.isPlaying())
						addMenuItem(menu, ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
					if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, ITEM_ID_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only once the seek bar has moved past 0. Delete appears whenever a
			// cached copy exists.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, ITEM_ID_REWIND, R.string.audio_context_menu_rewind);
			if (audioCacheService.isCached(getCurrentFile()))
				addMenuItem(menu, ITEM_ID_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references are what updateGotoTrackItem, updateCacheMenuItems and
		// onPrepareOptionsMenu adjust later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Share is shown as an always-visible action with its icon when enabled, and removed from
		// the menu otherwise.
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The banner is reloaded into the same content layout used in onCreate.
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as in onStart, see the new intent.
			setIntent(intent);
			Playlist newPlaylist = Podcast21737_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager keeps the current one.
			if (newPlaylist != null)
				playlist = newPlaylist;
			final int defaultTrackIndex = -1;
			int newTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, defaultTrackIndex);
			// Without a TRACK_INDEX extra the shown track is left unchanged.
			if (newTrackIndex != defaultTrackIndex)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Download, cancel, delete, stop and rewind do the same work as the matching context-menu
		// entries.
		switch (item.getItemId())
		{
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFile());
				else
				{
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFile(), false);
				else
				{
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.rewind:
				// As in the context menu, rewind resets the playlist's current item and clears the
				// seek bar only when that item is the one shown.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem playingItem = playlist.getCurrentItem();
						if (playingItem != null)
							audioCacheService.setProgress(playingItem.uri, 0);
					}
					if (getSeekBar() != null && isThisTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share:
			{
				// With no playlist the activity title is shared. With a playlist but no item at
				// trackIndex the message becomes empty.
				String message = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						message = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String publishedDate = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPublishedDate = publishedDate != null && publishedDate.length() > 0;
						// The parenthesis lists artist, album and date in that order, joined by ",
						// ". For example, title Ep 5 with album S1, a parsable date and no artist
						// gives "Ep 5 (S1, date) uri".
						if (hasArtist || hasAlbum || hasPublishedDate)
						{
							message += " (";
							if (hasArtist)
							{
								message += artist;
								if (hasAlbum)
									message += ", " + album;
								if (hasPublishedDate)
								{
									Date date = DateParser.parse(publishedDate);
									if (date != null)
									{
										//noinspection ConstantConditions
										message += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								message += album;
								if (hasPublishedDate)
								{
									Date date = DateParser.parse(publishedDate);
									if (date != null)
									{
										//noinspection ConstantConditions
										message += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasPublishedDate)
							{
								Date date = DateParser.parse(publishedDate);
								if (date != null)
								{
									//noinspection ConstantConditions
									message += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						}
						// The episode URI is always appended after the title part.
						message += " " + audioItem.uri;
					}
					else
						message = "";
				}
				// The text goes out as a plain-text ACTION_SEND, wrapped in the listening_to
				// format.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(intent);
				return true;
			}
			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Jumps to the playlist's current index, or shows a toast when it is -1 or no
					// playlist exists.
					int index = playlist.getCurrentIndex();
					if (index != -1)
						showTrack(index);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Every prepare pass recomputes visibility from scratch, so the incremental updaters only
		// need to trigger the invalidation.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// Shown only when the service holds this playlist and its current index is valid
				// and differs from the track shown.
				gotoCurrentTrackItem.setVisible(isSameList && index != -1 && index != trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		// Without offlineDownloadsEnabled, the cache service or a playlist, all three cache
		// entries stay hidden.
		if (offlineDownloadsEnabled && audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean uncachedRemoteFile = audioItem != null && audioItem.isRemote() &&
				!audioCacheService.isCached(fileName);

			if (downloadItem != null)
				downloadItem.setVisible(uncachedRemoteFile && canStartDownload(fileName));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(uncachedRemoteFile && isQueuedOrDownloading(fileName));

			if (deleteItem != null)
				deleteItem.setVisible(uncachedRemoteFile && audioCacheService.isCached(getCurrentFile()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Restored in onCreate through the same key.
		outState.putInt(PREFS_TRACK_INDEX, trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from the manager only when none is held yet.
		if (playlist == null)
			playlist = Podcast21737_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			// A known track is re-shown to refresh all views. Otherwise the launching intent
			// supplies the index, and nothing is shown without one.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					final int defaultTrackIndex = -1;
					int newTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, defaultTrackIndex);
					if (newTrackIndex != defaultTrackIndex)
					{
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// The player type is reloaded here so changes made on the preferences screen apply after
		// returning.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The playback service is only bound here, not started. startAudioService starts it when
		// the user plays.
		if (!audioServiceConnected && !audioServiceStartRequested)
		{
			audioServiceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound with BIND_IMPORTANT. If it is already bound, only
		// the data files are reselected.
		if (!audioCacheBound && !audioCacheBindRequested)
		{
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.switchFile(FILENAME);
				audioCacheService.preloadFile(CACHE_FILENAME);
			}
		}

		// Each receiver is created and registered once per start. onStop unregisters it and nulls
		// the field, so the next onStart registers it again.
		if (audioServiceReceiver == null)
		{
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

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// Runs before either connection has arrived, so it mainly re-finds the seek bar. The
		// connection callbacks refresh it again.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved while the reference is still set, before it is nulled below.
		AudioCacheService.requestSave(this, audioCacheService);

		// The unbind also happens when the bind was requested but not yet connected, since
		// bindService has already been called.
		if (audioServiceConnected || audioServiceStartRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceStartRequested = false;
			audioService = null;
		}

		// The cache binding is released the same way, and the service field is cleared so every
		// helper becomes a no-op until the next start.
		if (audioCacheBound || audioCacheBindRequested)
		{
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again. The
		// updateProgressRunnable loop also stops on a null seekBar.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int iconColor)
	{
		// -1 means no swatch colour, so the backgrounds stay as they are, but the icon colour is
		// still applied.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);

			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		// This parameter shadows the field of the same name. applyColors stores it into the field,
		// and -1 falls back to the theme.
		applyColors(iconColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Created with the activity. onCreate attaches them to the buttons, and updatePlayPauseButtons
	 * swaps them on the container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes only a weak reference. If the service object is gone, the
			// connection is left unmarked and nothing is updated.
			WeakBinder<AudioService> binder = (WeakBinder<AudioService>) service;
			audioService = binder.reference.get();
			if (audioService == null)
				return;
			audioServiceConnected = true;
			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service's non-empty list wins when it is the same playlist, so both sides
				// share one instance.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					boolean isSameList = playlist.isSamePlaylist(servicePlaylist);
					if (isSameList)
						playlist = servicePlaylist; // refresh playlist reference
					else
					{ // different lists
						// A different list replaces the service's list only while the service is
						// not preparing, playing or paused, so an episode already playing is not
						// taken away.
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
							servicePlaylist.state != AudioService.PlaybackState.Playing &&
							servicePlaylist.state != AudioService.PlaybackState.Paused)
						{ // if we're switching lists, load the selected playlist but don't start playing yet

							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					// A service with no list or an empty list simply receives this playlist and
					// player type 2.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The options menu is rebuilt so the go-to-current-track and cache entries reflect
				// the new connection.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// When the service is paused on this very item, the blink is stopped so the
					// time view does not flash while paused.
					if (playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
							stopBlink();
					}
				}
			}
			else
			{
				// Without a playlist of its own, the activity adopts the service's list only if it
				// uses player type 2 and names this class, by full name or by a contained
				// fragment. It then shows the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
					servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String className = getClass().getName();
					if (className.equals(servicePlaylist.className) ||
						className.contains(servicePlaylist.classNameFragment))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// On an unexpected disconnect both fields are cleared. The requested flag stays set,
			// so onStop still unbinds.
			audioServiceConnected = false;
			audioService = null;
		}
	};
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			WeakBinder<AudioCacheService> binder = (WeakBinder<AudioCacheService>) service;
			audioCacheService = binder.reference.get();
			// The bound flag is set even if the weak reference is already empty, so onStop still
			// unbinds.
			audioCacheBound = true;
			if (audioCacheService != null)
			{
				// The same two data files are selected as in onStart. Then the shown track's
				// status and menus are brought up to date.
				audioCacheService.switchFile(FILENAME);
				audioCacheService.preloadFile(CACHE_FILENAME);
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateStatusFor(item.uri);
						boolean isCurrent = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
						// The stored progress is restored only when the player is not on this
						// track, because the live position from updateSeekBar takes precedence.
						if (!isCurrent)
							restoreProgress(item.uri);
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the cache fields are cleared. The bind-requested flag stays set, so onStop
			// still unbinds.
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
}
