/*
 * Shows one episode of this podcast's playlist and drives its playback through two bound services:
 * AudioService plays audio, and AudioCacheService keeps per-URI cache status, downloads and saved
 * playback positions. onStart binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them, so service events reach the UI only while
 * the activity is started. trackIndex picks the shown episode in playlist, and most helpers
 * compare it and the playlist against the service's own playlist and trackIndex before changing
 * the seek bar, status text or buttons. Options and context menu actions either call a bound
 * service directly or send that service an intent.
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

public class Podcast19613_Episode extends MivorioActivity
{
    /**
     * Shared by all instances; isParentReachable is its only user here.
     */
    private static MivorioActivity.NavigationChecker themeHelper = new MivorioActivity.NavigationChecker();
    /**
     * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and
     * onCreateContextMenu skips the two download entries.
     */
    private static boolean downloadsEnabled = false;

    /**
     * Stays -1 until onCreate looks up this activity's index; showTrack puts it into the analytics
     * category label.
     */
    int categoryId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 before one is shown; showTrack assigns
	 * it only after the item lookup succeeds, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShareItem = false;
    private int toolbarColor;
	/**
	 * Play mode for the play button and context item 15; onStart replaces the STREAM default with
	 * the user's preference.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Visibility phase of the blinking current time, flipped on each blinker tick.
	 */
	private boolean statusBlinkOn;
	/**
	 * The three receivers are non-null only from onStart to onStop; onStart checks for null so
	 * that none is registered twice.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Found in onCreateOptionsMenu, so all four stay null until the options menu exists; every
	 * helper that uses them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Views below are looked up on first use and cached; onStop clears seekBar and statusText so
	 * they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;

	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private View controlsView;

    // Receiver used to receive and process messages from the audio playback service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the action name; only STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
		 * ERROR do any work.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// We've received an intent. Let's see what it wants us to do
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
			{
				String strState = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

				// The audio playback service changed state (player type 2 is the podcast player). We need to update our UI to match
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
				{
					// Reached only for the podcast player when the playlist's current item is the
					// shown track and equals the service's item. valueOf requires strState to be
					// the exact name of a PlaybackState constant, otherwise it throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
					// The pause button shows only in the Playing state; every other state shows
					// play.
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing)
					{
						// Also starts progressUpdater, which moves the seek bar once a second
						// while playing continues.
						updateSeekBar();
						stopStatusBlinker();
						// A known cache status wins over the fallback. For example, a cache entry
						// marked DOWNLOADED shows that label, and only a NONE entry shows PLAYING.
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						// Paused blinks the current time and shows a fixed PAUSED label, whatever
						// the cache says.
						startStatusBlinker();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						// Stopped puts the bar back to 0 and the time to 0:00; the stored position
						// in the cache service is not touched here.
						resetSeekBar();
						stopStatusBlinker();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopStatusBlinker();

					    // While preparing a downloadable item that isn't cached, show the buffering message
                        if (playlist != null)
                        {
                            // Buffering is shown only for a remote episode with no cached copy, or
                            // when the cache service is unbound; local and cached items keep their
                            // previous label while preparing.
                            AudioItem episode = playlist.getItem(trackIndex);
                            if (episode != null && episode.isRemote() && (audioCacheService == null || !audioCacheService.isCached(episode.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
					}
				
                    // Re-checks the state so that the go-to-track menu item is refreshed only when
                    // playback has started.
                    if (AudioService.PlaybackState.valueOf(strState) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                    }
                }
				else
				{
					// This is not our item so reset the player and timer
					resetSeekBar();
					// Any other item or player type shows this screen as idle: bar at 0, play
					// button visible, time not blinking.
					updatePlayPauseButtons(false);
					stopStatusBlinker();
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
			{
				// POSITION_CHANGED carries the resolved file URL, so it is matched against the
				// shown file rather than against a track index.
				String resolvedUrl = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (isCurrentFile(resolvedUrl))
				{
					// The audio playback service moved the playback position. Update the seek bar and saved position
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						// The seek bar works in milliseconds, the same unit that setCurrentTime
						// formats, so the position is passed through unchanged.
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
					}

					if (audioCacheService != null)
					{
						// Keeps the cache's saved position in step with the service, so reopening
						// the episode later resumes from this point through
						// restoreDownloadProgress.
						audioCacheService.setProgress(resolvedUrl, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for the now playing text
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
			{
				// The audio playback service moved to a new track. Update our UI to show it
				int newIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				// Follows the service onto its new track only when it is playing this same
				// playlist and the index actually differs from the one shown.
				if (newIndex != trackIndex && isPlaylistPlayingThisEpisode())
				{
					showTrack(newIndex);
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// The error label is shown only while bound to the audio service; with no
					// service it is dropped.
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to the file downloader's progress, cancel and error broadcasts for the shown
	 * episode's URI only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// We've received an intent. Let's see what it wants us to do
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				// The non-empty check means that when no episode is shown, and getCurrentFileUrl
				// returns an empty string, no broadcast can match.
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					// The downloader service has updated progress. Update the progress bar + download status text
					long downloaded = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
				
					// A positive total means the size is known. For example, 250,000 of 1,000,000
					// bytes shows the "x of y" text and a progress bar at a quarter.
					if (total > 0)
					{
						setStatusMessage(FormatUtils.formatByteProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// ProgressBar takes int values, so both byte counts are converted before
						// use.
						int current = FormatUtils.toIntChecked(downloaded);
						int max = FormatUtils.toIntChecked(total);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(current);
							// The bar hides itself once current reaches max; at 1,000,000 of
							// 1,000,000 bytes it is GONE.
							downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// With an unknown size only the byte count so far is shown, and the
						// progress bar is left as it was.
						setStatusMessage(FormatUtils.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
					}

					// Progress can change which download-related menu items apply, so their
					// visibility is recomputed on each update.
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					// The CANCELLED label replaces the progress text, and the bar is hidden after
					// it.
					setStatusText(CacheItem.CacheState.CANCELLED);

					// The downloader service cancelled the download
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// A non-empty error message from the service is shown in full; otherwise
						// the generic ERROR label is used.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheState.ERROR);
					}

					// The downloader service encountered an error. Hide the download progress bar
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to the cache service's load, download, delete, cancel, error and status broadcasts,
	 * updating the status label and menu for the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// We've received an intent. Let's see what it wants us to do
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
			{
				// The file cache was loaded
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// Either of the two cache files that cacheServiceConnection loads can change the
				// cached-state answers, so either one refreshes the menu.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast19613_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				// DOWNLOADING is not in the filter that onStart registers, so this branch runs
				// only if such a broadcast arrives through another filter.
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					// The cache service has reported that it is downloading the current file. Update the menu status
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					// A file download has completed for the current file. Hide the download progress bar and update the menu status + cache label
					hideDownloadProgress();
					updateMenuItems();
					// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar
					// hides and the DOWNLOADED label shows.
					setStatusText(CacheItem.CacheState.DOWNLOADED);

					if (audioCacheService != null && playlist != null)
					{
						// -1 means the audio service isn't on this track. Then only the status is
						// stored, and any saved playback position is kept as it is.
						int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
						if (position != -1)
						{
							// When the service is on this track, the live position is stored
							// together with the new status, so resuming the cached copy starts
							// where streaming stopped.
							audioCacheService.setStatusProgress(filename, position, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					// The cache service deleted the cached copy of the current file. Show the deleted status
					setStatusMessage(context.getString(R.string.status_deleted));

					// Reset to correct status
					if (handler != null)
					{
						// After 4500 ms the label is recomputed: a playing or paused service wins,
						// otherwise the cache status for the current URL is shown.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								}
								else if (audioCacheService != null)
								{
									setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}

					// The toast is shown at once, while the status line switches back only after
					// the delay.
					Toast.makeText(Podcast19613_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					// The cache service cancelled a download. Update the menu status and cache status  label
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					// The cache service encountered an error while processing the current file. Display the error message and update the cache status and menu
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// Same message handling as the downloader's ERROR branch; this one leaves
						// the progress bar as it is.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE names the file under the FILE extra, unlike the other cache
				// broadcasts, which use FROM_URI.
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					// The cached record status has changed for the current file. Update the cache status label and menu
					String status = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
					if ((status != null))
					{
						// valueOf throws unless status is the exact name of a CacheState constant.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						setStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * onCreateContextMenu can add the same id more than once in one pass, so an id already present
	 * is skipped; order and group are both 0.
	 */
	private static void addMenuItem(ContextMenu menuBuilder, int itemId, int textId)
	{
		// Only ever add one menu item of a particular type
		MenuItem item = menuBuilder.findItem(itemId);
		if (item == null)
		{
			menuBuilder.add(0, itemId, 0, textId);
		}
	}

	/**
	 * Compares only the local playlist's current index with the shown track; the audio service is
	 * not consulted.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the bound service holds this playlist and sits on the shown track, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingThisTrack()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * Like isPlayingThisTrack but any track of this playlist counts.
	 */
	private boolean isPlaylistPlayingThisEpisode()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Null or empty URLs never match, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile(String resolvedUrl)
	{
		return resolvedUrl != null && resolvedUrl.length() > 0 && resolvedUrl.equals(getCurrentFileUrl());
	}

	/**
	 * Counts QUEUED as in progress; with the cache service unbound it returns false.
	 */
	private boolean isQueuedOrDownloading(String fileUrl)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
		return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Unlike isQueuedOrDownloading, a queued file does not count.
	 */
	private boolean isDownloading(String fileUrl)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
		return (status == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * NONE stands for unknown while the cache service is unbound, so callers treat that the same
	 * as "no entry".
	 */
	private CacheItem.CacheState getCacheStatus(String fileUrl)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(fileUrl);
		}
		else
		{
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * Any state but QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, for example
	 * NONE, CANCELLED or ERROR; with no cache service the answer is false.
	 */
	private boolean canDownload(String fileUrl)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
		return !(status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING ||
				status == CacheItem.CacheState.DOWNLOADED ||
				status == CacheItem.CacheState.PLAYING);
	}

	/**
	 * When the audio service already holds an equal playlist, onServiceConnected replaces this
	 * with the service's instance, so both share the same item objects.
	 */
	private Playlist playlist;

	/**
	 * Fills every episode view for the item at index and records it as trackIndex. An index with
	 * no item leaves trackIndex and the screen unchanged.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String artist = "";

				String pubDateStr = "";
				// A date that parses becomes relative text such as "5 min. ago", at minute
				// resolution; a date that does not parse is shown as the raw string.
				if (item.date != null && item.date.length() > 0)
				{
					Date pubDate = DateParser.parse(item.date);
					Date now = new Date();
					if (pubDate != null)
					{
						// The two abbreviation flags are separate bits, so adding them gives the
						// same value as OR-ing them.
						pubDateStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE + DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						pubDateStr = item.date;
					}
				}

				TextView v = (TextView) findViewById(R.id.title_text);
				if (v != null)
				{
					v.setText(title);
				}

				v = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The visible position is one-based: index 0 in a 12-item playlist reads as 1
					// of 12 through the x_of_y string.
					String trackOf = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (v != null)
					{
						v.setText(trackOf);
						v.setVisibility(View.VISIBLE);
					}
				}
				else if (v != null)
				{
					v.setVisibility(View.GONE);
				}

				v = (TextView) findViewById(R.id.date_text);
				if (pubDateStr != null && pubDateStr.length() > 0)
				{
					if (v != null)
					{
						v.setText(pubDateStr);
						v.setVisibility(View.VISIBLE);
					}
				}
				else if (v != null)
				{
					v.setVisibility(View.GONE);
				}

				if (description == null)
				{
					// A missing description shows the no_description string instead of an empty
					// view.
					description = getString(R.string.no_description);
				}
				v = (TextView) findViewById(R.id.description_text);
				if (v != null)
				{
					v.setText(description);
				}

				TextView headingText = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0)
				{
					if (headingText != null)
					{
						headingText.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingText != null)
					{
						headingText.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// The status label comes from the cache first, and the progress bar is hidden
				// unless this URI is mid-download.
				updateCacheStatus(item.uri);

				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				if (item.duration > 0)
				{
					// Duration here is in seconds and the seek bar in milliseconds: 1800 s gives a
					// max of 1,800,000. updateSeekBar later replaces this with the service's own
					// duration when it is on this track.
					setTotalTime(FormatUtils.formatDuration(item.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Restores the saved position after the max has been set, so the bar can show it
				// within range.
				restoreDownloadProgress(item.uri);

				updateGotoTrackItem();
				updateMenuItems();
				// Pulls the service's current state into the buttons, seek bar and label, since no
				// STATE_CHANGED broadcast is sent just because the shown track changed.
				refreshPlaybackState();
				getActivityTitleForAnalytics();
				// The event is logged under the activity title found through categoryId, with the
				// episode title as label.
				Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, categoryId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Looks the bar up on demand because it may be called before any progress broadcast has cached
	 * it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved position moves the bar; 0 leaves it where it is. The value is a
	 * playback position in milliseconds.
	 */
	private void restoreDownloadProgress(String resolvedUrl)
	{
		if (audioCacheService != null)
		{
			int downloadProgress = audioCacheService.getProgress(resolvedUrl);
			if (downloadProgress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(downloadProgress);
				setCurrentTime(FormatUtils.formatDurationMillis(downloadProgress));
			}
		}
	}

	/**
	 * Returns null if the layout has no seek bar, so every caller checks the result before use.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * STOPPED and READY clear the label; every other state shows its label text.
	 */
	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	/**
	 * Used where a cache state such as DOWNLOADED or STREAMING should outrank the playback state.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fileUrl, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
		return status != CacheItem.CacheState.NONE ? status : fallback;
	}

	/**
	 * Shares the cached statusText view with setStatusText, so free text and state labels
	 * overwrite each other.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Created with the activity on the thread that builds it, so the delayed status reset in the
	 * DELETED branch runs there too.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time display on and off
	private Blinker statusBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Before the first lookup of currentTimeText a tick does nothing, and statusBlinkOn
			// does not change.
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Visibility is restored only when the time view exists; stopping leaves it VISIBLE so a
	 * paused blink cannot leave the time hidden.
	 */
	private void stopStatusBlinker()
	{
		if (statusBlinker != null && currentTimeText != null)
		{
			statusBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startStatusBlinker()
	{
		if (statusBlinker != null)
		{
			statusBlinker.start();
		}
	}

	/**
	 * Resets only the view; the position stored in the cache service is left alone.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * startPlayback reads this as the SEEK_TO value, so a position the user dragged to before
	 * playing is where playback begins.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Always looks the seek bar up again, then either mirrors the service when it is prepared on
	 * this track or shows the cache's saved position.
	 */
	private void updateSeekBar()
	{
		// Start showing the position of the current playing track
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = playlistMatches && audioService.trackIndex == trackIndex;

			// Service values are used only when it is prepared on this very track; otherwise its
			// position would belong to another episode.
			if (audioService.isPrepared() && isCurrentTrack)
			{
				// The audio service is preparing or ready
				seekBar.setMax(audioService.getDuration());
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

				// A zero or negative duration shows 0:00 rather than a formatted length.
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(FormatUtils.formatDurationMillis(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				if (audioService.isPlaying())
				{
					// Starts the once-per-second refresh only while actually playing; a paused
					// service gets one static update.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Not the service's track: the bar shows the position the cache saved for this
				// URI, or 0 when none is saved.
				AudioItem episode = playlist != null ? playlist.getItem(trackIndex) : null;

				// resume status
				if (audioCacheService != null && episode != null)
				{
					int downloadProgress = audioCacheService.getProgress(episode.uri);
					if (downloadProgress > 0)
					{
						seekBar.setProgress(downloadProgress);
						setCurrentTime(FormatUtils.formatDurationMillis(downloadProgress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// Set on every call, replacing the previous listener, so the checks inside always use
			// the current trackIndex and service.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user act; programmatic setProgress calls from the updater
					// would otherwise feed back into seekTo.
					if (fromUser)
					{
						if (audioService != null)
						{
							// Seek to the new position
							boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = playlistMatches && audioService.trackIndex == trackIndex;

							// The service seeks only when it is on this track; otherwise only the
							// saved position changes, which startPlayback later passes as SEEK_TO.
							if (isCurrentTrack)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(FormatUtils.formatDurationMillis(progress));

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFileUrl(), progress);
							}
						}
					}
				}
			});
			// Pause shows only when the service is playing this track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Self-rescheduling refresher posted on the seek bar; it ends when the seek bar is cleared,
	 * the service unbinds or playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = playlistMatches && audioService.trackIndex == trackIndex;

					if (isCurrentTrack)
					{
						// A playing service on another track of the playlist leaves the bar alone
						// but keeps the loop alive.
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
					// Only the playing state reposts after 1000 ms, so pausing ends the loop after
					// one last update.
					if (audioService.isPlaying())
					{
						// Repeat every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * startService keeps the service running on its own; binding happens only when not already
	 * bound, because onServiceConnected would not run again and the seek bar is refreshed directly
	 * instead.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

    /**
     * -1 means no color was supplied: the toolbar_theme attribute picks the text color, and when
     * it resolves to 0 the previous toolbarIconColor is kept.
     */
    private void applyToolbarColor(int iconColor)
    {
        if (iconColor == -1)
        {
            int colorScheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorScheme != 0)
            {
                toolbarIconColor = ThemeUtils.getToolbarTextColor(this, colorScheme);
            }
        }
        else
        {
            toolbarIconColor = iconColor;
        }

        ImageView playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null)
        {
            // SRC_IN recolors the icon's opaque pixels with the single color and keeps its shape.
            playImg.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImg = (ImageView)findViewById(R.id.pause);
        if (pauseImg != null)
        {
            pauseImg.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(toolbarIconColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(toolbarIconColor);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(toolbarIconColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(toolbarIconColor);
        }

        TextView date_text = (TextView)findViewById(R.id.date_text);
        if (date_text != null)
        {
            date_text.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Created once and shared by the play button and the controls container, which
     * updatePlayPauseButtons switches between the two listeners.
     */
    private PlayClickListener playClick = new PlayClickListener();
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast19613");
		}
	}

	/**
	 * Picks how to start the shown episode: local files and assets play at once, live or
	 * non-remote items do nothing, cached items play from cache, STREAM mode streams, and any
	 * other mode queues a download.
	 */
	private void startPlayback(PlayerType playMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The service is given this playlist and the podcast player type before the PLAY
				// intent, so the TRACK_INDEX in the intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem episode = playlist.getItem(trackIndex);
			if (episode != null)
			{
				if (episode.isLocalFile() || episode.isAsset())
				{
					Intent i = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					// The seek bar value in ms becomes the start position and is also saved, so a
					// later resume starts there.
					int seekTo = getSeekPosition();
					i.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(episode.uri, seekTo);
					}

					setStatusText(CacheItem.CacheState.PLAYING);
					// startAndBindService also returns early here so that the remote-only checks
					// below are skipped.
					startAndBindService(i);
					return;
				}

				// Live streams and items that are neither local, asset nor remote are never played
				// from this screen.
				if (episode.type.isLiveStream() || !episode.isRemote())
				{
					return;
				}

				if (audioCacheService != null)
				{
					if (audioCacheService.isCached(episode.uri))
					{
						Intent i = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						i.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						i.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(episode.uri, seekTo);

						// A cached episode shows STREAMING only if the service is already
						// streaming this same file; otherwise it shows PLAYING.
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						startAndBindService(i);
					}
					else if (playMode == PlayerType.STREAM)
					{
						Intent i = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						i.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						i.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(episode.uri, seekTo);

						// Streaming shows PLAYING instead only when the service is already playing
						// this file from a local copy.
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
						startAndBindService(i);
					}
					else
					{
						// Neither cached nor in stream mode, the episode is downloaded first,
						// unless its cache state already rules that out.
						if (canDownload(episode.uri))
						{
							String fileName = episode.uri;
							if (fileName != null && fileName.length() > 0)
							{
								if (NetworkPolicy.isExternalStorageAvailable())
								{
									audioCacheService.setProgress(episode.uri, getSeekPosition());
									// A false return means the download was not accepted, which is
									// reported with a toast.
									if (!audioCacheService.download(fileName, true))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else
				{
					// Remote playback needs the cache service for every path above, so an unbound
					// service just shows an error.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private PauseClickListener pauseClick = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Pauses only when the service is on this track; the cache entry is marked PAUSED before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			}

			// Tell the audio service to pause playback
			Intent i = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(i);
		}
	}

	/**
	 * Shows exactly one of play or pause and points the controls container at the matching
	 * listener, so a tap anywhere on the controls toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null)
		{
			controlsView.setOnClickListener(isPlaying ? pauseClick : playClick);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Same per-state handling as the STATE_CHANGED branch, but driven by the service's current
	 * state instead of a broadcast.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopStatusBlinker();
				setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startStatusBlinker();
				setStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopStatusBlinker();
				setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopStatusBlinker();
			    // While preparing a downloadable item that isn't cached, show buffering
                if (playlist != null)
                {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null && episode.isRemote() && (audioCacheService == null || !audioCacheService.isCached(episode.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
			}
		}
	}

	/**
	 * Visible only when the service plays this playlist but its current index differs from the
	 * shown track; the menu is invalidated only when visibility changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean visible = false;
			if (audioService != null && trackIndex != -1)
			{
				if (isPlaylistPlayingThisEpisode() && !isCurrentTrack())
				{
					visible = true;
				}
			}

			if (wasVisible != visible)
			{
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the three download items and invalidates the options menu only if one changed;
	 * with no cache service or no playlist all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean needInvalidate = false;
		if (audioCacheService != null && playlist != null)
		{
			String resolvedUrl = getCurrentFileUrl();
			AudioItem episode = playlist.getItem(trackIndex);
			boolean isPodcastDownload = episode != null && episode.isRemote() && !audioCacheService.isCached(resolvedUrl);

			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				// Download is offered for a remote, uncached episode whose cache state still
				// allows downloading.
				boolean shouldBeVisible = isPodcastDownload && canDownload(resolvedUrl);
				if (isVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				// Uses isDownloading, so a queued file does not count here, while
				// onPrepareOptionsMenu counts queued files too.
				boolean shouldBeVisible = isPodcastDownload && isDownloading(resolvedUrl);
				if (isVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = isPodcastDownload && audioCacheService.isCached(getCurrentFileUrl());
				if (isVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}

		if (needInvalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex.
	 */
	private String getCurrentFileUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			return item != null ? item.uri : "";
		}
		return "";
	}

	/**
	 * Gets the AudioService instance on connect and reconciles the two playlists; on disconnect it
	 * drops the instance and bound flag.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Now that we're bound to the audio playback service, get hold of it
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			if (audioService == null)
			{
				// A service wasn't returned - nothing to do
				return;
			}

			serviceBound = true;
			// Refreshed before the playlist is reconciled, so trackIndex is compared against
			// whatever the service held at connect time.
			updateSeekBar();

			if (playlist != null)
			{
				// Retrieve the audio playback queue
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// An equal playlist is adopted from the service; a different one replaces the
					// service's only when the service is not preparing, playing or paused, so
					// active playback of another list is left alone.
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						// Same playlist - update tracks so they reference the same objects
						playlist = audioServicePlaylist;
					}
					else if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing &&
					         audioServicePlaylist.state != AudioService.PlaybackState.Playing &&
							 audioServicePlaylist.state != AudioService.PlaybackState.Paused)
					{
						// playlist is stopped or destroyed, new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// No playlist in the service yet - initialize it
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Service state decides several item visibilities, so the menu is rebuilt once it
				// is known.
				supportInvalidateOptionsMenu();

				// Resumes the blink for a paused service on the shown episode, because no
				// STATE_CHANGED broadcast arrives for a state that already existed.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
				{
					final AudioItem episode = playlist.getCurrentItem();
					if (episode != null && episode.isSameAs(audioService.getCurrentItem()))
					{
						startStatusBlinker();
					}
				}
			}
			else if (audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the activity adopts the service's only if it
				// belongs to the podcast player and was created for this class.
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Only re-use current playlist if name matches the one we are showing
					String className = getClass().getName();
					// Accepts an exact class-name match or a class name that contains the
					// playlist's fragment.
					if (className.equals(audioServicePlaylist.className) || className.contains(audioServicePlaylist.classNameFragment))
					{
						playlist = audioServicePlaylist;

						// Shows whatever track the service's playlist marks as current.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Gets the AudioCacheService on connect, loads its files and brings the shown episode's status
	 * and saved position up to date.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Now that we're bound to the audio cache service, get hold of it
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			// Marked bound before the null check, so onStop still unbinds even when the weak
			// reference was already cleared.
			cacheServiceBound = true;
			if (audioCacheService == null)
			{
				// A service wasn't returned - nothing to do
				return;
			}

			// The shared cache file becomes the active one before this podcast's own file is
			// preloaded.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast19613_cache.dat");

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					updateCacheStatus(item.uri);

					// If the audio service has the selected episode in it, then we don't need to query it's download progress,
					// it will be handled by broadcast messages
					boolean iPlaylistPlayingThisiEpisode = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
					if (!iPlaylistPlayingThisiEpisode)
					{
						restoreDownloadProgress(item.uri);
					}
				}

				// Runs even with no item, so stale download items are hidden.
				updateMenuItems();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * With the cache service unbound the label is left unchanged.
	 */
	private void updateCacheStatus(String fileUrl)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
			setStatusText(status);
		}
	}

	/**
	 * Icon and text color for the player views until applyToolbarColor resolves one from the theme
	 * or the swatch.
	 */
	private int toolbarIconColor = 0xdfffffff;

    /**
     * Builds the controls and wires buttons; the playlist and the services are set up later, in
     * onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast19613_activity_title);

		// Load the playback control buttons
		int layout = R.layout.episode_controls;
		// Inflates the episode_controls layout into the music_controls stub; if inflating yields
		// nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(layout);
			// The inflated controls keep the ids from their own layout, so play, pause and buttons
			// can be found below.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are registered for context menus, so a long press opens the menu built in
		// onCreateContextMenu.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}

		controlsView = findViewById(R.id.buttons);
		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}

		if (categoryId == -1)
		{
			// Resolved only once; a value already set is kept.
			categoryId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19613");
		}

		if (savedInstanceState != null)
		{
			// Restores the index saved in onSaveInstanceState, so onStart shows that episode again
			// after recreation.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int position = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19613_PlaylistManager.getCurrentPlaylist();
				showTrack(position);
			}
		}

		// onDelayedAdLoad loads the same banner again when called.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor use the theme's toolbar color until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

	/**
	 * Loads the playlist, shows the episode, binds both services and registers the receivers;
	 * onStop undoes each of these.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast19613_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// A track already chosen, for example restored from saved state, wins over the
			// TRACK_INDEX in the launching intent.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int position = intent.getIntExtra("TRACK_INDEX", -1);
					if (position != -1)
					{
						showTrack(position);
					}
				}
			}
		}

		// Read on every start, so a preference changed on the preferences screen applies when
		// returning here.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding guards against a second bind while the first is still pending.
		if (!serviceBound && !serviceBinding)
		{
			// Bind to the audio playback service, creating it if it isn't already running
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			// Only bound, not started, so the service runs just while something is bound to it
			// unless it was started elsewhere.
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			// Start the audio cache service if it isn't already running
			cacheServiceBinding = true;
			Intent i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it.
			startService(i);
			bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// Load the default file
			audioCacheService.switchFile("audio_cache.dat");

			// Preload the activity-specific file
			audioCacheService.preloadFile("Podcast19613_cache.dat");
		}

		// Register an intent receiver so we are notified when the audio playback service changes state 
		if (audioServiceReceiver == null)
		{
			// Only these five actions reach AudioServiceReceiver.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Register an intent receiver so we are notified when the file downloader service downloads a file
		if (fileDownloaderReceiver == null)
		{
			// DOWNLOADED is in this filter, but FileDownloaderReceiver acts only on PROGRESS,
			// CANCELLED and ERROR.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		// Register an intent receiver so we are notified when the file cache service downloads a file
		if (audioCacheServiceReceiver == null)
		{
			// LOADED and DOWNLOADING, which the receiver handles, are not in this filter.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// Shows the saved position straight away, even before the services connect.
		updateSeekBar();
	}

	/**
	 * Saves the cache and releases both services and all three receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Runs before unbinding, while audioCacheService still points at the bound service.
		AudioCacheService.requestSave(this, audioCacheService);

		if (serviceBound || serviceBinding)
		{
			// No longer need the audio playback service so unbind now
			// Unbinding doesn't stop the service from running - only gets rid of
			// our handle for communicating with it.
			unbindService(audioServiceConnection);
			// Flags and the service reference are cleared by hand, since onServiceDisconnected is
			// not called for a deliberate unbind.
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding)
		{
			// No longer need the audio file cache service so unbind now
			// Unbinding doesn't stop the service from running - only gets rid of
			// our handle for communicating with it.
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		// Stop listening for audio service broadcasts
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Stop listening for file downloader service broadcasts
		if(fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// Stop listening for audio cache service broadcasts
		if(audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared so the next start looks them up again; progressUpdater sees the null seekBar and
		// stops rescheduling.
		seekBar = null;
		statusText = null;
	}

	@Override
    protected void setContentView()
	{
		// Supplies the layout for the base activity, which contains the music_controls stub used
		// in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false leaves window color handling to the base activity's default.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titlesColor)
    {
        // -1 means no swatch color; the backgrounds keep their colors, while the title color is
        // still applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            // Paint the player background
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // Passing -1 through makes applyToolbarColor fall back to the theme color.
        applyToolbarColor(titlesColor);
    }

    /**
     * Keeps handles to the four dynamic items so that the update helpers can change them later
     * without searching the menu.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem)
		{
			// Always show the share item as an action
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// remove share item
			menu.removeItem(R.id.share);
		}

		// Passes the menu to the base activity's three-argument overload with true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the state of menu items before showing
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// The go-to item needs the service to hold this playlist and a current index other
				// than -1 and other than the shown track.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// Downloading not enabled or cache not available, hide download options from menu
		if (!downloadsEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			// Downloads enabled and both the cache and the playlist available: each item follows
			// the cached state of the shown URL.
			String resolvedUrl = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean isPodcastDownload = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(resolvedUrl);
			if (downloadItem != null)
			{
				downloadItem.setVisible(isPodcastDownload && canDownload(resolvedUrl));
			}
			if (cancelDownloadItem != null)
			{
				// Counts queued downloads as cancellable, unlike updateMenuItems.
				cancelDownloadItem.setVisible(isPodcastDownload && isQueuedOrDownloading(resolvedUrl));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(isPodcastDownload && audioCacheService.isCached(getCurrentFileUrl()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// React to menu option selection
		Intent intent;
		switch (item.getItemId())
        {
            case R.id.preferences:
                // Opens the preferences screen; its default play mode is read again in onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
            {
                String shareSubject = getTitle().toString();
                String shareText = "";

                if (playlist != null)
				{
					final AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null)
					{
						String episodeTitle = episode.title;
						String episodeAuthor = episode.artist;
						String episodeArtist = episode.artist;
						String episodePubDate = episode.date;

						boolean hasAuthor = episodeAuthor != null && episodeAuthor.length() > 0;
						boolean hasArtist = episodeArtist != null && episodeArtist.length() > 0;
						boolean hasPubDate = episodePubDate != null && episodePubDate.length() > 0;

						// Details are added in parentheses only when one of the three is present;
						// a date that fails to parse adds nothing inside them.
						if (hasAuthor || hasArtist || hasPubDate)
						{
							episodeTitle += " (";

							if (hasAuthor)
							{
								episodeTitle += episodeAuthor;
								if (hasArtist)
								{
									episodeTitle += ", " + episodeArtist;
								}
								if (hasPubDate)
								{
									Date pubDate = DateParser.parse(episodePubDate);
									if (pubDate != null)
									{
										// The date is formatted by DateUtils using the date flag
										// with all fields abbreviated.
										episodeTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE + DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasArtist)
							{
								episodeTitle += episodeArtist;
								if (hasPubDate)
								{
									Date pubDate = DateParser.parse(episodePubDate);
									if (pubDate != null)
									{
										episodeTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE + DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasPubDate)
							{
								Date pubDate = DateParser.parse(episodePubDate);
								if (pubDate != null)
								{
									episodeTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE + DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							episodeTitle += ")";
						}

						shareText = episodeTitle + " " + episode.uri;
					}
					// When the playlist exists, the built text replaces the activity title as the
					// share subject.
					shareSubject = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Plain-text share through the system chooser, wrapped in the listening_to string.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
				startActivity(intent);

                return true;
            }

			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					// Without the bound cache service the deletion is sent as a DELETE intent for
					// the same URL.
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			}

			case R.id.download:
			{
				if (audioCacheService != null)
				{
					String fileName = getCurrentFileUrl();
					// Bound service: download without autoplay; the unbound path sends the same
					// request with AUTOPLAY false.
					audioCacheService.download(fileName, false);
				}
				else
				{
					Intent i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
					i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			}

			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					// Cancel works only through the bound cache service; with none bound the
					// choice does nothing.
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}

			case R.id.goto_current_track:
			{
				// No playlist shows error_no_playlist; a playlist with no current track shows
				// no_current_track instead.
				int noTrackMessageId = R.string.error_no_playlist;
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					else
					{
						noTrackMessageId = R.string.no_current_track;
					}
				}
				Toast.makeText(this, noTrackMessageId, Toast.LENGTH_LONG).show();
				return true;
			}

            case R.id.rewind:
            {
                // Rewind the current track to the start
                if (isPlaylistPlayingThisEpisode())
                {
                    // Seeks the service to the start whenever it plays this playlist, even on a
                    // track other than the one shown.
                    audioService.seekTo(0);

                    // Reset the saved position
                    if (audioCacheService != null && playlist != null)
                    {
                        final AudioItem episode = playlist.getCurrentItem();
                        if (episode != null)
                        {
                            // The saved position of the playlist's current item is cleared, so a
                            // later resume starts at 0.
                            audioCacheService.setProgress(episode.uri, 0);
                        }
                    }

                    // Reset the progress bar
					if (getSeekBar() != null && isPlayingThisTrack())
					{
						// The visible bar resets only when the service is on the shown track.
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
                }
                return true;
            }

            case R.id.stop:
            {
                // Stop current track
                if (isPlaylistPlayingThisEpisode())
                {
                    // Tell the audio service to stop playback
                    Intent i = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    // STOP goes to the service as an intent; the STATE_CHANGED broadcast then
                    // resets the seek bar.
                    startService(i);
                }
                return true;
            }

			default:
                return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate to restore the shown episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * audioService and audioCacheService are set in the connection callbacks and cleared in onStop
	 * or on disconnect; the binding flags cover the time between bindService and the callback.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;

	@Override
	public void onBackPressed()
	{
		// Finishes the activity before passing the event to the base class.
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Category label that the base activity uses for analytics.
		return "Podcast Episode";
	}


	/**
	 * Builds the long-press menu from fixed ids 11 to 19 that onContextItemSelected handles;
	 * nothing is added while the cache service or the playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem episode = playlist.getItem(trackIndex);
			boolean isPodcastDownload = episode != null && episode.isRemote() && !audioCacheService.isCached(getCurrentFileUrl());

			// An uncached remote episode offers download, cancel and stream entries; other
			// episodes offer play.
			if (isPodcastDownload)
			{
				if (downloadsEnabled && canDownload(getCurrentFileUrl()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String resolvedUrl = getCurrentFileUrl();
				CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(resolvedUrl) : CacheItem.CacheState.NONE;
				// Stream is offered only when the cached state is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED.
				boolean streamNow = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;

				if (streamNow)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
			}
			else if (audioService == null)
			{
				if (!isPlayingThisTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isPlayingThisTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}

			// Pause applies only when the service is playing the shown track.
			if (isPlayingThisTrack() && audioService.isPlaying())
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			// Stop is offered while this track is either playing or paused.
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind is offered whenever the bar is past 0, which includes a saved position on an
			// episode that is not playing.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete appears whenever a cached copy exists, whichever branch ran above.
			if (audioCacheService.isCached(getCurrentFileUrl()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases that break, 14, 15 and 11 once its episode is found, fall through to the analytics
	 * event at the end; cases that return skip it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent i;
		switch(item.getItemId())
		{
			case 11:
			{
				// Download the selected episode and play once download completes
				if (playlist != null)
				{
					final AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null)
					{
						// A fresh request code keeps this PendingIntent from matching one made for
						// another episode.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast19613.createPendingIntent(this, playlist, trackIndex, episode.title, requestCode);

						if (audioCacheService != null)
						{
							String resolvedUrl = getCurrentFileUrl();
							// Downloads with autoplay on; when the file is ready, the pending
							// intent reopens this episode for playback.
							audioCacheService.downloadFile(resolvedUrl, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			}

			case 12:
			{
				// Download the selected episode and don't play once download completes
				if (audioCacheService != null)
				{
					// Same download without autoplay as the download item in the options menu.
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
					i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			}

			case 13:
			{
				// Cancel a download in progress
				if (audioCacheService != null)
				{
					// Needs the bound cache service; with none bound the choice does nothing.
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}

			case 14:
			{
				// Stream the selected episode
				startPlayback(PlayerType.STREAM);
				break;
			}

			case 15:
			{
				// Play the selected episode using the default play mode
				startPlayback(playMode);
				break;
			}

			case 16:
			{
				// Pause playback of the selected episode
				if (isPlayingThisTrack())
				{
					// pausePlayback makes the same track check again, so this outer check repeats
					// it.
					pausePlayback();
				}
				return true;
			}

			case 17:
			{
				// Stop playback of the selected episode
				if (isPlaylistPlayingThisEpisode())
				{
					// Tell the audio service to stop playback
					i = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			}

			case 18:
			{
				// Rewind the current track to the start
				if (isPlaylistPlayingThisEpisode())
				{
					// Same reset as the rewind options item: service to 0, saved position to 0,
					// and the bar to 0 only when on the shown track.
					audioService.seekTo(0);

					// Reset the saved position
					if (audioCacheService != null && playlist != null)
					{
						final AudioItem episode = playlist.getCurrentItem();
						if (episode != null)
						{
							audioCacheService.setProgress(episode.uri, 0);
						}
					}

					// Reset the progress bar
					if (getSeekBar() != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case 19:
			{
				// Delete the selected episode from the cache
				if (audioCacheService != null)
				{
					// With the bound service the file is deleted directly; otherwise a DELETE
					// intent is sent.
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					Intent i2 = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i2.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
					startService(i2);
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// selected one of the context menu options
		getActivityTitleForAnalytics();
		// Only break cases get here, and they log the same Play event the play button does.
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast19613");
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Gives analytics the activity title instead of the episode title.
		return getString(R.string.Podcast19613_activity_title);
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names from the activity_000_classes array, for the base activity's
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        String theme = "material";
        // Reachability is decided by the shared checker for the "material" theme.
        return themeHelper.isReachable(this, theme);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Marks this as a detail screen for the base activity.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // This screen always uses the toolbar.
        return true;
    }

	/**
	 * Reused activity: the intent is stored, the manager's current playlist is adopted when there
	 * is one, and a given TRACK_INDEX is shown.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as in onStart, see the new TRACK_INDEX.
			setIntent(intent);

			Playlist newPlaylist = Podcast19613_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int playFirst = intent.getIntExtra("TRACK_INDEX", -1);
			if (playFirst != -1)
			{
				showTrack(playFirst);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner again into the same container that onCreate used.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

}
