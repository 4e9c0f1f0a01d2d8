/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and download or cache actions in the context and options menus. onStart takes the
 * playlist from Podcast19740_PlaylistManager, shows the track named by saved state or the
 * "TRACK_INDEX" extra, binds AudioService and AudioCacheService, and registers three local
 * broadcast receivers; onStop saves the cache and undoes each of these. Playback requests reach
 * AudioService as PLAY, PAUSE or STOP intents. Downloads, deletes and cancels go through the bound
 * cache service, or through an intent to AudioCacheService when it is not bound. Service callbacks
 * and broadcasts update the UI only when the service's playlist and track index match this
 * screen's playlist and trackIndex.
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
 * Extends MivorioActivity and fills in its hooks: setContentView() picks the layout, the analytics
 * getters name the screen, and onToolbarSwatchReady recolours the controls once a palette colour
 * is known.
 */
public class Podcast19740_Episode extends MivorioActivity {

	/**
	 * Static, so all instances share it. While it is false, onCreateContextMenu adds no download
	 * items and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Stays -1 until onCreate looks up this screen's index with ActivityHelper.findActivityIndex.
	 * showTrack passes it to ActivityHelper.getActivityTitle for the analytics label.
	 */
	int analyticsId = -1;

	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. Only showTrack changes it,
	 * and only for an index whose item exists. onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Read by onCreateOptionsMenu: while false, the share item is removed from the options menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Shared checker that isParentReachable uses to decide whether the parent screen can be
	 * navigated to.
	 */
	private static MivorioActivity.NavigationChecker activityHelper =
			new MivorioActivity.NavigationChecker();


	/**
	 * Mode used by the play button and the context menu's plain play entry. onStart reloads it
	 * from PodcastPreferences each time the screen starts. Any mode other than STREAM makes
	 * startPlayback download an uncached remote file instead of streaming it.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
    private final Handler handler = new Handler();
	private Playlist playlist;
	/**
	 * audioBinding is set before bindService and audioBound once the connection arrives. Together
	 * they stop onStart from binding twice, and onStop unbinds when either flag is set.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	/**
	 * Same pair of flags for the cache service connection, handled the same way by onStart and
	 * onStop.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;

	/**
	 * Each receiver is non-null exactly while it is registered. onStart creates and registers one
	 * only when the field is null, and onStop unregisters it and nulls the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background colour from onToolbarSwatchReady, applied to the music controls and the episode
	 * header.
	 */
	private int swatchColor;

	/**
	 * These four are captured in onCreateOptionsMenu and stay null until the menu exists, so every
	 * updater checks them for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Colour used for the play and pause icons and the five text views. applyColor overwrites it
	 * with a swatch text colour or a theme colour.
	 */
	private int toolbarColor = -536870913;
	/**
	 * Visibility that the blinker applies to the current-time text on its next tick; it flips
	 * after each tick.
	 */
	private boolean blinkState;

	private Podcast19740_Episode.PlayClickListener playClickListener =
			new Podcast19740_Episode.PlayClickListener();
	private PauseClickListener pauseClickListener =
			new PauseClickListener();
	/**
	 * Each time the Blinker runs this task, the current-time text switches between visible and
	 * invisible, so the time flashes. startBlinking and stopBlinking control it, and stopBlinking
	 * is used when paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Refreshes the seek bar and current time from the service, then posts itself again 1000 ms
	 * later while the service is playing. The chain ends as soon as the service is paused or
	 * stopped, or the seek bar is gone. updateProgressUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

				// The position is applied only when the service plays the shown track of this same
				// playlist. Another track's progress must not move this seek bar.
				boolean sameList = playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist());
				boolean sameTrack = sameList & audioService.trackIndex == trackIndex;
				if (sameTrack) {
					int pos = audioService.getPosition();
					// A position of 0 or less shows "0:00" and an empty bar rather than a
					// formatted zero.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
                // A paused service gets one refresh and no further posts, so the loop does not run
                // while nothing moves.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

	/**
	 * Looks the seek bar up again whenever the field is null. onStop clears the field, so the
	 * first call after a restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	/**
	 * Returns the cache service's status for the file, unless the service is unbound or reports
	 * NONE; in those cases it returns defaultState. For example, an unbound service with a default
	 * of PLAYING gives PLAYING, while a DOWNLOADED entry gives DOWNLOADED whatever the default.
	 */
	private CacheState resolveCacheState(String filename, CacheState defaultState) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null)
			state = audioCacheService.getStatus(filename);
		return state != CacheState.NONE ? state : defaultState;
	}

	/**
	 * With -1 the colour comes from the toolbar_theme attribute. When that attribute does not
	 * resolve, the previous toolbarColor is kept. Any other value is used as it is. The result
	 * then tints the play and pause icons and colours the five header text views.
	 */
	private void applyColor(int color) {

		if (color != -1)
			toolbarColor = color;
		else {
			int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				toolbarColor = ThemeUtils.getToolbarTextColor(this, themeAttr);
			}
		}

		// SRC_IN keeps the icon's shape and alpha and replaces its colour with toolbarColor.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(toolbarColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(toolbarColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(toolbarColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(toolbarColor);
	}

	/**
	 * Starts the service before binding, so it keeps running after onStop unbinds it. When already
	 * bound, onServiceConnected will not fire again, so the progress UI is refreshed here instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			updateProgressUi();
	}

	/**
	 * Skips an id that is already in the menu, so an entry never appears twice even if two
	 * branches of onCreateContextMenu ask for it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
	}

	/**
	 * STOPPED and READY clear the status line, and every other state shows its own label. The text
	 * view is looked up on the first call after onStop cleared it.
	 */
	private void showStatus(CacheState state) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			String text;
			if (state != CacheState.STOPPED && state != CacheState.READY)
				text = state.getLabel(this);
			else
				text = "";
			statusText.setText(text);
		}
	}

	/**
	 * Does nothing unless trackIndex is valid for playlist. Before any intent is sent, it hands
	 * the playlist to the bound service and marks it active. Local files and assets play directly.
	 * A remote item that is not a live stream plays from the cache if cached, is streamed in
	 * STREAM mode, and otherwise is downloaded with autoplay when canDownload allows. A remote
	 * live stream starts nothing in this method.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// The same value 2 goes into the PLAYER_TYPE extra. AudioServiceReceiver and
				// onServiceConnected check for it before treating the service's state as this
				// screen's.
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					// Played directly, no caching needed
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					// Playback resumes from the seek bar position in milliseconds. The same value
					// is stored as the cache entry's progress, so other screens see the resume
					// point too.
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekPos);
					showStatus(CacheState.PLAYING);
					startAudioService(intent);
				} else if (!item.type.isLiveStream() && item.isRemote()) {
					// Remote file
					if (audioCacheService != null) {
						String uri = item.uri;
						if (audioCacheService.isCached(uri)) {
							// Already cached
							Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(item.uri, seekPos);
							// Status shows STREAMING only when the service is already on this file
							// and streaming it; otherwise it shows PLAYING.
							showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING: CacheState.PLAYING);
							startAudioService(intent);
						}
						else if (playerType == PlayerType.STREAM) {
							// Stream it
							Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(item.uri, seekPos);
							// The reverse case: status shows PLAYING when the service already
							// plays this file locally, and STREAMING otherwise.
							showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING: CacheState.STREAMING);
							startAudioService(intent);
						}
						else if (canDownload(item.uri)) {
							// Download and autoplay
							if (uri != null && uri.length() > 0) {
								if (NetworkPolicy.isExternalStorageAvailable()) {
									// The seek bar position is stored under the uri before the
									// download starts.
									audioCacheService.setProgress(item.uri, getSeekPosition());
									// The true argument requests autoplay, matching the AUTOPLAY
									// extra that other download paths send. A false result shows
									// the unable-to-start toast.
									boolean success = audioCacheService.download(uri, true);
									if (!success)
										Toast.makeText(this, R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
							}
						}

					} else
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play or pause. The click listener of the surrounding buttons area is
	 * swapped too, so tapping it does the opposite of the current state.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener: playClickListener);

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False while the cache service is unbound. Otherwise it is true unless the entry is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING; a CANCELLED or NONE entry, for example, may be
	 * downloaded.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if (audioCacheService == null)
			result = false;
		else {
			CacheState state = audioCacheService.getStatus(uri);
			result = state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
					state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
		}
		return result;
	}

	/**
	 * Ignores an index with no item, which leaves trackIndex and the screen unchanged. Otherwise
	 * it fills the header texts, then reapplies cache status, duration, stored progress and menu
	 * state. It finishes by letting syncWithService overlay the live service state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String titleText = item.title;
				String descriptionText = item.description;
				String dateText = "";
				// A parseable date is shown relative to now, at minute granularity and in
				// abbreviated form. A string DateParser cannot parse is shown raw, and an empty
				// date hides the date line.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null)
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateText = item.date;
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(titleText);

				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is shown 1-based, so index 0 in a playlist of 10 items uses
					// x_of_y with 1 and 10.
					String trackText = getString(R.string.x_of_y,
							trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// A null description falls back to the no_description string.
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
					textView.setText(descriptionText != null ?
							descriptionText :
							getString(R.string.no_description)
					);

				String creatorText = "";

				textView = (TextView) findViewById(R.id.artist_heading);
				boolean found = creatorText.length() > 0;
				View line = findViewById(R.id.artist_line);
				if (found) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
				} else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.artist_text);
				if (textView != null) {
					if (found) {
						textView.setText(creatorText);
						textView.setVisibility(View.VISIBLE);
					} else
						textView.setVisibility(View.GONE);
				}

				// Cache status and progress calls here do nothing until the cache service is
				// bound. cacheConnection repeats them when it connects.
				updateCacheStatus(item.uri);

				// Only FileDownloaderReceiver shows the download progress bar. Any state other
				// than DOWNLOADING hides a bar left over from another track.
				CacheState state = getCacheState(item.uri);
				if (state != CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Here the item duration is in seconds and the seek bar works in milliseconds. For
				// example, 1800 gives a max of 1,800,000. updateProgressUi later replaces this
				// with the service's own duration for the playing track.
				int duration = item.duration;
				if (duration > 0) {
					setTotalTimeText(FormatUtils.formatDuration(duration));
					if (getSeekBar() != null)
						seekBar.setMax(duration * 1000);
				}

				// Stored progress is applied only when it is above 0.
				restoreCachedProgress(item.uri);

				updateGotoTrackItem();

				updateMenuItems();

				// Runs last, so the live service state overrides the cache-based status and
				// position set above.
				syncWithService();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, analyticsId) + ")", "Show Track", titleText);
			}
		}
	}
	
	/**
	 * True when the service holds this same playlist, whichever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False while the cache service is unbound; otherwise true only for DOWNLOADING, not QUEUED.
	 */
	private boolean isDownloading(String uri) {
		boolean result = false;
		if (audioCacheService == null)
			result = false;
		else
			result = audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
		return result;
	}

	/**
	 * Compares the playlist's own current index with the shown track. That index follows the
	 * service once onServiceConnected adopts the service's playlist object.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True for QUEUED or DOWNLOADING; false while the cache service is unbound. Used for the
	 * cancel-download entries.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (audioCacheService == null)
			result = false;
		else {
			CacheState state = audioCacheService.getStatus(uri);
			result = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Matches playlist and track index only, not playback state; callers add isPlaying or isPaused
	 * when they need it.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	/**
	 * A null or empty path never matches. The empty string from getCurrentFile therefore never
	 * counts as the current file.
	 */
	private boolean isCurrentFile(String filePath) {
		String currentFile = getCurrentFile();
		return filePath != null && filePath.length() > 0 &&
				filePath.equals(currentFile);
	}

	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheState getCacheState(String uri) {
		CacheState result = CacheState.NONE;
		if (audioCacheService != null)
			result = audioCacheService.getStatus(uri);
		return result;
	}

	/**
	 * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
	 * the PAUSE intent goes out, so the status is already set when the service reports back.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Progress in milliseconds, matching the seek bar max. Returns 0 when there is no seek bar, so
	 * playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}

	private void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	/**
	 * Uri of the shown item, or "" with no playlist or item. It is the key for every cache call
	 * here and the value that broadcasts' FROM_URI and FILE extras are compared with.
	 */
	private String getCurrentFile() {
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				result = item.uri;
		}
		return result;
	}

	/**
	 * Does nothing while the cache service is unbound, so the previous status text stays.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getStatus(uri);
			showStatus(state);
		}
	}

	/**
	 * Looks the progress bar up on first use and hides it if found.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A stored progress of 0 or less leaves the seek bar and time text as they are.
	 */
	private void restoreCachedProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
			}
		}
	}

	/**
	 * The item should be visible when the service holds this playlist and the playlist's current
	 * track differs from the shown one. The menu is invalidated only when visibility actually
	 * changes, which avoids rebuilding the menu on every track display.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
					isServicePlayingPlaylist() &&
					!isCurrentTrack();
			if (visible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null)
			timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(text);
	}

	/**
	 * Updates the download, cancel download, and delete menu items
	 */
	private void updateMenuItems() {
		// Collects changes across all three items so the menu is invalidated at most once at the
		// end.
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Only remote items that are not yet cached count as downloadable; local files and
			// assets have nothing to download.
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(uri);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				// Download is offered when the item is downloadable and canDownload allows it;
				// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING hide it.
				boolean shouldBeVisible = downloadable && canDownload(uri);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel is shown only for the DOWNLOADING state.
				boolean shouldBeVisible = downloadable && isDownloading(uri);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = downloadable && audioCacheService.isCached(getCurrentFile());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		}
		else {
			// With no cache service or no playlist, every download-related item is hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (changed)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Used by the play button and, while nothing plays, by the buttons area. It plays in the
	 * preferred playMode and records an analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast19740");
		}
	}

	/**
	 * Used by the pause button and by the buttons area while playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Looks the view up on first use. startBlinking also depends on this field being set.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null)
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(text);
	}

	/**
	 * Maps the service's playback state onto the buttons, seek bar, blinking and status text, the
	 * same way AudioServiceReceiver does for STATE_CHANGED broadcasts. Does nothing when the
	 * service is unbound.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			CacheState cacheState = CacheState.NONE;
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			// While playing, the cache status such as DOWNLOADING takes priority, and PLAYING is
			// shown only when the cache has nothing.
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateProgressUi();
				startBlinking();
				cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				cacheState = CacheState.PAUSED;
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				// Preparing shows the buffering text only for a remote item that is not cached. It
				// returns before showStatus so that text is not overwritten.
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null &&
							item.isRemote() &&
							(audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
				return;
			} else {
				return;
			}
			showStatus(cacheState);
		}
	}

	/**
	 * Puts the seek bar back to 0 and the time to "0:00", used when the service reports Stopped.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

    /**
     * Refreshes the seek bar and time texts and installs the seek listener. Does nothing while the
     * service is unbound. When the prepared service is on the shown track, it uses the live
     * duration and position; otherwise it uses the cached progress of the shown item.
     */
    private void updateProgressUi() {

        // The view is looked up again on every call, so this works after onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

			boolean filesMatch = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = filesMatch && audioService.trackIndex == trackIndex;
			// Duration and position come from the service only once it is prepared; before that
			// they may not be valid for the track.
			if (audioService.isPrepared() && sameTrack) {
				int duration = audioService.getDuration();
				// The service duration is in milliseconds, which replaces the max that showTrack
				// derived from the item's duration in seconds.
				seekBar.setMax(duration);
				int pos = audioService.getPosition();
				String timeText;
				if (pos > 0) {
					seekBar.setProgress(pos);
					timeText = FormatUtils.formatDurationMillis(pos);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the progressUpdater loop that keeps the bar moving once per second.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// The service is not on this track or not prepared. The cached progress, stored
				// from drags and position broadcasts, is shown instead, or 0 when there is none.
				AudioItem item = null;

				if (playlist != null)
					item = playlist.getItem(trackIndex);

				if (audioCacheService != null && item != null) {
					int pos = audioCacheService.getProgress(item.uri);
					String timeText;
					if (pos > 0) {
						seekBar.setProgress(pos);
						timeText = FormatUtils.formatDurationMillis(pos);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
				} else {
					seekBar.setProgress(0);
				}
			}

			// Replaces any earlier listener, so repeated calls leave exactly one in place.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only drags by the user count. The progress set by code from service
						// positions must not be sent back as a seekTo. A drag moves the service
						// only when it is on this track, but it always stores the new position in
						// the cache, where startPlayback picks it up.
						if (fromUser && audioService != null) {
							boolean filesMatch = playlist != null &&
									playlist.isSamePlaylist(audioService.getPlaylist());
							boolean sameTrack = filesMatch && audioService.trackIndex == trackIndex;
							if (sameTrack)
								audioService.seekTo(progress);
							setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				}
			);
			// The pause button shows only while the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
    }

	/**
	 * Stopping leaves the time text in whichever visibility the last tick set. syncWithService and
	 * the receiver call this on Paused.
	 */
	private void stopBlinking() {
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Needs the time text view already looked up. Forcing it visible at the start avoids a hidden
	 * first frame.
	 */
	private void startBlinking() {
		if (blinker != null && timeCurrentText != null) {
			blinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Parent class names come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared NavigationChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Finishes this screen before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The numeric ids 11 to 19 are the ones onCreateContextMenu adds with addMenuItem. Each branch
	 * returns true so the base class does not handle the item again.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Plain play (15) uses the preferred playMode, and the stream entry (14) forces STREAM
		// whatever the preference.
		switch (item.getItemId()) {
			case 15: // play
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19740");
				return true;
			case 14: // stream
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19740");
				return true;
			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11: // download and play
				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one for another episode, which the system would otherwise reuse.
						int requestCode = RequestCodes.next();
						PendingIntent intent = Podcast19740.getPlayPendingIntent(
								Podcast19740_Episode.this, playlist, trackIndex,
								episode.title, requestCode);
						if (audioCacheService != null) {
							// When unbound, the same request goes as a DOWNLOAD intent with
							// AUTOPLAY true and the play PendingIntent attached.
							audioCacheService.downloadFile(getCurrentFile(), false, true, intent);
						} else {
							Intent i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
							i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", intent);
							startService(i);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast19740");
					}
				}
				return true;
			case 13: // cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case 16: // pause
				if (isPlayingThisTrack())
					pausePlayback();
				return true;
			case 17: // stop
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Rewind acts whenever the service holds this playlist, even on another track. It
			// resets the stored progress of the playlist's current item, and resets the seek bar
			// only when the shown track is the one playing.
			case 18: // rewind
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19: // delete
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFile());
				else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and wires the buttons before restoring the track. The ad banner, music
	 * volume stream and theme colours are set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast19740_activity_title);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The episode control layout is inflated into the music_controls stub. setInflatedId with
		// NO_ID lets the inflated view keep the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID tells ViewStub not to override the id of the inflated root.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The lookup runs only once per instance because the field starts at -1.
		if (analyticsId == -1) {
			analyticsId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19740");
		}

		// Reads back the index stored under "Track" by onSaveInstanceState.
		if (savedInstanceState != null) {

			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}



		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19740_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentLayout);

		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with theme-derived colours; onToolbarSwatchReady reapplies them once a swatch is
		// known.
		applyColor(-1);
	}

	/**
	 * Registered for the play button, pause button and buttons area. With no cache service or no
	 * playlist only the header is set. A remote, uncached item gets download, cancel, stream,
	 * pause and stop entries as its cache and play state allow. Other items get play, pause and
	 * stop. Rewind and delete are added last in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {

			AudioItem episode = playlist.getItem(trackIndex);

			// Show Download menu items with play and download if file wasn't local or cached
			boolean downloadable = episode != null && episode.isRemote();
			// Cached and local items fall through to the else branch, where the plain play entry
			// is offered.
			if (downloadable && !audioCacheService.isCached(getCurrentFile())) {
				if (downloadsEnabled) {
					if (canDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean showStream = false;
				// Stream is not offered once the item is already streaming, downloading,
				// downloaded, playing or paused.
				if (audioCacheService != null) {
					CacheState state = audioCacheService.getStatus(getCurrentFile());
					showStream = state != CacheState.STREAMING &&
							state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED &&
							state != CacheState.PLAYING &&
							state != CacheState.PAUSED;
				}
				if (showStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// With no service, isPlayingThisTrack is false, so the && stops before
					// audioService is used and play is added.
					if (!(isPlayingThisTrack() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!(isPlayingThisTrack() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isPlayingThisTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}

			}
			// Rewind appears only when the seek bar has moved past 0.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			
		}
	}

	/**
	 * Keeps references to the items that updateMenuItems and onPrepareOptionsMenu toggle later.
	 * The share item is kept only when shareEnabled is true, and is then shown as an action with
	 * the share icon.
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
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
			
		}
		else
			menu.removeItem(R.id.share);

		// Hands the inflater and menu to the MivorioActivity overload, passing true as its flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reloads the banner into the content layout when the base class asks for a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

    }

	/**
	 * Replaces the stored intent so a later onStart falling back on getIntent reads the new extra.
	 * The playlist is refreshed from the manager only when it has one, and the track is shown only
	 * when the extra is present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist list = Podcast19740_PlaylistManager.getCurrentPlaylist();
			if (list != null)
				playlist = list;

			// This local shadows the field; showTrack assigns the field itself once the item
			// exists.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	/**
	 * Mirrors the context menu actions for the options menu ids, and also handles
	 * go-to-current-track, share and preferences.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			// Same rules as the context menu rewind: the service seeks to 0 whenever it holds this
			// playlist, and the bar resets only on the playing track.
			case R.id.rewind:
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFile());
				else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Jumps to the playlist's current index, which follows the service once
			// onServiceConnected adopts its playlist. A toast explains when there is no current
			// track or no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int playingTrackIndex = playlist.getCurrentIndex();
					if (playingTrackIndex != -1)
						showTrack(playingTrackIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			// Builds "title (author, publisher, date) uri", leaving out the parts that are
			// missing. For example, a publisher and a parseable date without an author gives
			// "title (publisher, date) uri". Without a playlist, the activity title is shared
			// instead.
			case R.id.share: {
				String shareText = "";
				String result = getTitle().toString();
				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						shareText = episode.title;
						String author = episode.artist;
						String publisher = episode.album;
						String pubDate = episode.date;

						boolean pubAuthor = author != null && author.length() > 0;
						boolean pubPublisher = publisher != null && publisher.length() > 0;
						boolean showDate = pubDate != null && pubDate.length() > 0;

						// The date is added only when DateParser can parse it, formatted with
						// abbreviated names.
						if (pubAuthor || pubPublisher || showDate) {
							shareText += " (";
							if (pubAuthor) {
								shareText += author;
								if (pubPublisher)
									shareText += ", " + publisher;
								if (showDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (pubPublisher) {
								shareText += publisher;
								if (showDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (showDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null)
									shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							shareText += ")";
						}

						shareText += " ";
						shareText += episode.uri;
					}
					result = shareText;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is placed into the listening_to string and sent as plain text to
				// a share chooser.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, result));
				startActivity(intent);
				return true;
			}
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFile(), false);
				else {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
	    super.onPause();

    }

	/**
	 * Recomputes visibility every time the menu is about to be shown. This covers cases the
	 * incremental updateGotoTrackItem and updateMenuItems did not.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Go-to-current-track is shown only when the service holds this playlist, the playlist has
		// a current track, and that track is not the shown one.
		if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            }
			else {
				boolean filesMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(filesMatch && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
        }

		// Download items appear only with downloads enabled, the cache service bound and a
		// playlist present; otherwise all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(uri);
        if (downloadItem != null)
			downloadItem.setVisible(downloadable && canDownload(uri));
		if (cancelDownloadItem != null)
			cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
		if (deleteItem != null)
			deleteItem.setVisible(downloadable && audioCacheService.isCached(getCurrentFile()));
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onResume() {
	    super.onResume();
	}

	/**
	 * trackIndex is stored under "Track", which onCreate reads back to show the same episode after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * The order matters. The playlist and track come first, then the play mode, then binding both
	 * services, then the receivers, then a progress refresh. Status and progress that need the
	 * services are filled in later by the connection callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// A playlist kept from an earlier start, or one adopted from the service, is not replaced.
		if (playlist == null)
			playlist = Podcast19740_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}

		// Reloaded on every start so a changed preference applies when the user returns from the
		// preferences screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START intent carries PLAYER_TYPE 2 and is only bound, not started. The service
		// therefore lives only while bound, unless startAudioService later starts it.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting before binding keeps the cache service alive after onStop unbinds, for
			// example while a download runs. BIND_IMPORTANT raises the service's priority while
			// this screen is bound.
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound) {
			if (audioCacheService != null) {
				// Already bound, so cacheConnection will not run again. The same two cache files
				// it selects are selected here.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast19740_cache.dat");
			}
		}

		// Service state, position, track and error broadcasts are received only between onStart
		// and onStop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// Just after a restart the service field is still null, so this only finds the seek bar
		// again. The full refresh comes from onServiceConnected.
		updateProgressUi();
	}

	/**
	 * Undoes everything onStart set up, so no binding or receiver outlives the visible screen.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Runs before the field is cleared so the bound cache service can be asked to save.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheConnecting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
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
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cached views are dropped; the lazy getters find them again after the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19740_activity_title);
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
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A color of -1 means no swatch, and the backgrounds stay unchanged. bodyTextColor goes to
	 * applyColor either way, where -1 falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		if (color != -1) {
			swatchColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
			musicControls = (LinearLayout)findViewById(R.id.episode_header);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
		}
		applyColor(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Links this screen to AudioService through a WeakBinder. On connect it reconciles the two
	 * playlists and refreshes the controls; on disconnect it drops the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Callback method that will be invoked when the service is
         * connected
         * @param name Component name of the service connected to
         * @param serviceBinder The binder of the service
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            WeakBinder weakBinder = (WeakBinder)serviceBinder;
			audioService = (AudioService)weakBinder.reference.get();
			// If the weak reference is already cleared, the method returns before audioBound is
			// set. audioBinding stays true, so onStop still unbinds.
			if (audioService == null)
				return;
			audioBound = true;

            // Update controls
            updateProgressUi();

			if (playlist != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist. A matching playlist is adopted from the
				// service. A busy service (preparing, playing or paused) with another playlist is
				// left alone. Any other service playlist is replaced with this one.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Sharing the service's object lets playlist.getCurrentIndex follow what
						// the service plays.
						playlist = servicePlaylist;
					} else if (servicePlaylist.state == AudioService.PlaybackState.Preparing ||
							servicePlaylist.state == AudioService.PlaybackState.Playing ||
							servicePlaylist.state == AudioService.PlaybackState.Paused) {
						// Leave the existing playlist alone
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// When the service is paused on the shown track, blinking stops and the time
					// stays still.
					if (playlist.getCurrentIndex() == trackIndex &&
							audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null &&
								item.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
				return;
			}

			// With no playlist of our own, the service's playlist is adopted only under two
			// conditions. Its player type must be 2, and it must name this class (exact name, or a
			// name containing classNameFragment). The screen then jumps to the track the service is on.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0) {
                if (audioService.getPlayerType() == 2) {
                    String thisClassName = getClass().getName();
					if (thisClassName.equals(servicePlaylist.className) ||
                            thisClassName.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
        }

		/**
		 * Callback method that will be invoked when the service is
		 * disconnected
		 * @param name Component name of the service disconnected from
		 */
        @Override
        public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
        }
	};

    /**
     * Links this screen to AudioCacheService. On connect it selects the cache files and refreshes
     * the status, stored progress and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Callback method that will be invoked when the service is
         * connected
         * @param name Component name of the service connected to
         * @param serviceBinder The binder of the service
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            WeakBinder weakBinder = (WeakBinder)serviceBinder;
			audioCacheService = (AudioCacheService)weakBinder.reference.get();
            // Marked bound even when the weak reference is empty, so onStop still unbinds.
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast19740_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String uri = item.uri;
						updateCacheStatus(uri);

						boolean filesMatch = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = filesMatch && audioService.trackIndex == trackIndex;
						// When the service is playing this track, the live position wins over the
						// stored progress.
						if (!sameTrack)
							restoreCachedProgress(uri);
					}

					updateMenuItems();
				}
            }

        }

        /**
         * Callback method that will be invoked when the service is
         * disconnected
         * @param name Component name of the service disconnected from
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
        }

    };

	/**
	 * Applies AudioService broadcasts to the shown track: playback state, position, track changes
	 * and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receive a broadcast action from the audio service
		 * @param context Application context
		 * @param intent Broadcast intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				// A full update happens only for player type 2 with the service's current item
				// matching the shown track. Any other state change resets this screen to a stopped
				// look.
				if (playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum valueOf throws for a null or unknown state name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					CacheState cacheState = CacheState.NONE;
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateProgressUi();
						startBlinking();
						cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						cacheState = CacheState.PAUSED;
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null &&
									item.isRemote() &&
									(audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
						// Returns before showStatus so the buffering text stays, as in
						// syncWithService.
						return;
					} else {
						return;
					}
					showStatus(cacheState);

					// The go-to-current-track item is refreshed only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else {
					// The service is busy with another track, playlist or player type, so this
					// screen shows the shown track as not playing.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				// Only positions for the shown file move the bar. Each one is also stored as cache
				// progress so the screen can resume there.
				String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (isCurrentFile(file)) {
					int pos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, pos);
					}
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track when it plays this playlist and the track
				// differs from the shown one.
				int currentTrack = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (currentTrack != trackIndex && isServicePlayingPlaylist())
					showTrack(currentTrack);
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reports download progress, cancellation and errors for the shown file through the status
	 * line, the progress bar and the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Receive a broadcast action from the file downloader
		 * @param context Application context
		 * @param intent Broadcast intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows progress against the total and the bar is
					// sized in bytes. For example, 5,000,000 of 20,000,000 keeps the bar visible,
					// and 20,000,000 of 20,000,000 hides it. A total of 0 shows only the byte
					// count.
					if (total > 0) {
						setStatusText(FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressInt = FormatUtils.toIntChecked(progress);
						int totalInt = FormatUtils.toIntChecked(total);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progressInt);
							downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusText(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}

	}

	/**
	 * Applies cache service broadcasts for the shown file: download results, deletions,
	 * cancellations, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Receive a broadcast action from the audio cache service
		 * @param context Application context
		 * @param intent Broadcast intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The filenames checked are the two cache files that onStart and cacheConnection
			// select.
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast19740_cache.dat"))) {
					updateMenuItems();
				}
			}

			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}

			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheState.DOWNLOADED);

					// Marks the entry DOWNLOADED in the cache so later status checks and menus
					// treat the file as cached.
					if (fromUri != null && audioCacheService != null && playlist != null) {

						// -1 means "no position", used when the audio service is not playing or
						// paused on this track. Only the DOWNLOADED status is stored then.
						int pos = -1;
						if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
							pos = audioService.getPosition();

						if (pos != -1)
							audioCacheService.setStatusProgress(fromUri, pos, CacheState.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			}

			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms. After that the status returns to the
					// service's play or pause state or to the cache status, and the menus are
					// refreshed.
					if (handler != null) {
						// The delayed task reads the fields when it runs, so after onStop nulls
						// the services it may update nothing but the menus.
						handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showStatus(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showStatus(CacheState.PAUSED);
                                    else if (audioCacheService != null)
									showStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                                else if (audioCacheService != null) {
                                    showStatus(audioCacheService.getStatus(getCurrentFile()));
                                }

								updateMenuItems();
                            }
                        }, 4500);
                    }
					// The toast confirms the deletion even while the status line still shows the
					// deleted message.
					Toast.makeText(Podcast19740_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheState.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Only changes for the shown file apply. The status name is mapped back to
				// CacheState, and valueOf throws for an unknown name.
				String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
					if (statusName != null) {
						CacheState status = CacheState.valueOf(statusName);
						showStatus(status);
						updateMenuItems();
					}
				}
			}
		}

	}

}
