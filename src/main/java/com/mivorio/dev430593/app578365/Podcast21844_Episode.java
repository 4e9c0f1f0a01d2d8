/*
 * Shows one podcast episode from a playlist and drives its playback through a bound AudioService
 * and its downloads and saved positions through a bound AudioCacheService. onStart loads the
 * playlist, shows the chosen track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them in turn. Both services arrive
 * later through their ServiceConnection callbacks, so nearly every helper checks audioService and
 * audioCacheService for null and is run again once they connect. The shown episode is chosen by
 * trackIndex, and showTrack fills the views, restores the saved position and then syncs the
 * controls with the service. The receivers and menu handlers act only when a broadcast's file or
 * the service's track matches the shown track.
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
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;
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

public class Podcast21844_Episode extends MivorioActivity
{
	/**
	 * Turns audio service broadcasts into UI updates; an instance is registered with the local
	 * broadcast manager in onStart and dropped in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

				// The playing UI is shown only when the broadcast's player type is 2, which is the
				// value this activity writes into the service, and when both the playlist's
				// current index and the broadcast item match the shown track. For example, if the
				// service plays track 3 while this screen shows track 5, the else branch resets
				// the seek bar and shows the play button.
				if (playerType == 2 && playlist != null && item != null &&
						(playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem()))
				{
					// Enum valueOf throws if the state extra is missing or is not the name of a
					// PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlink();
						// resolveStatus prefers the cache's own state, such as DOWNLOADED, and
						// falls back to PLAYING only when the cache reports NONE or is not bound.
						showCacheStatus(resolveStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						// While paused the current time label blinks, and stopBlink in the other
						// states puts it back to visible.
						startBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlink();
						showCacheStatus(resolveStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						// The buffering text appears only for remote items that are not cached,
						// because a cached or local file needs no network wait.
						stopBlink();
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null && selectedItem.isRemote())
							{
								if (audioCacheService == null || !audioCacheService.isCached(selectedItem.uri))
									setStatusText(getString(R.string.buffering));
							}
						}
					}

					// Only a Playing state can change whether the go-to-current-track menu item
					// should show.
					if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					// Any state for another player type, track or item leaves this screen looking
					// idle: position 0:00, play button shown, no blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				// Position updates are applied only when the broadcast's file is the URI of the
				// shown track, so progress from another episode never moves this seek bar.
				if (isNowPlaying(fileUri))
				{
					// Positions are in milliseconds: showTrack sets the seek bar max to the item
					// duration times 1000, and the label is formatted with formatDurationMillis.
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
					}
					// The position is also saved in the cache so that restoreProgress and
					// playTrack can resume from it later.
					if (audioCacheService != null)
						audioCacheService.setProgress(fileUri, seekPosition);
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for the now playing text
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local trackIndex hides the field, so the outer field is named in full; the
				// screen follows the service's new track only while the service holds this
				// playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast21844_Episode.this.trackIndex && isPlayingThisPlaylist())
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
					showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}

	/**
	 * Starts the shown track with the play mode read from preferences in onStart and logs a play
	 * event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21844");
		}
	}

	/**
	 * Pauses through pausePlayback, which does nothing unless the service is on the shown track of
	 * this playlist.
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
	 * -1 means not yet looked up; onCreate resolves it, and showTrack uses it to build the
	 * analytics category.
	 */
	int podcastId = -1;
	/**
	 * -1 means no track is shown; showTrack sets it only after the playlist returns an item, and
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled;
	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences, so this initial STREAM
	 * is only a default.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

	/**
	 * Created when the activity is built on the main thread, so the delayed runnable posted after
	 * a delete runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the control icons and text; applyTint replaces it with either the theme's toolbar
	 * text color or the swatch tint.
	 */
	private int tintColor = 0xdfffffff;
	private Podcast21844_Episode.PlayClickListener playClickListener =
			new Podcast21844_Episode.PlayClickListener();
	private Podcast21844_Episode.PauseClickListener pauseClickListener =
			new Podcast21844_Episode.PauseClickListener();

	/**
	 * Set only in onServiceConnected; audioBindRequested is set before bindService so a second
	 * onStart does not bind twice, and onStop clears both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioService audioService;
	/**
	 * Reconciles this screen's playlist with the one the service already holds, then restores the
	 * paused blink if needed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a weak reference to the service; if that reference is already
			// cleared, the method returns without marking the service bound.
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			if (audioService == null)
				return;

			audioBound = true;
			updateSeekBar();

			// Three cases: an empty service playlist is handed ours; an equal playlist is adopted
			// so current index and state come from the service's object; a different playlist is
			// replaced only while the service is not preparing, playing or paused. A busy service
			// keeps its own list.
			if (playlist != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(audioPlaylist))
				{
					playlist = audioPlaylist;
				}
				else if (audioPlaylist.state != AudioService.PlaybackState.Preparing &&
						audioPlaylist.state != AudioService.PlaybackState.Playing &&
						audioPlaylist.state != AudioService.PlaybackState.Paused)
				{
					// The service is idle, so hand it this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so the go-to-track and download items reflect the
				// playlist now shared with the service.
				supportInvalidateOptionsMenu();

				// Now sync the state
				if (audioService != null && (playlist.getCurrentIndex() == trackIndex))
				{
					// Reopening the screen while this track is paused does not send a fresh state
					// broadcast, so the blink is restarted here.
					if (audioService.playbackState == AudioService.PlaybackState.Paused)
					{
						AudioItem selectedItem = playlist.getCurrentItem();
						if (selectedItem != null && selectedItem.isSameAs(audioService.getCurrentItem()))
							startBlink();
					}
				}
			}
			else
			{
				// Without a playlist of its own, the screen takes the service's list only if that
				// list records this activity's class name or a fragment of it, and then shows the
				// service's current track.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String className = getClass().getName();
						if (className.equals(audioPlaylist.className) ||
								className.contains(audioPlaylist.classNameFragment))
						{
							// No prior state exists, but the audio service has a list, so we
							// display it
							playlist = audioPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
			audioService = null;
		}
	};

	private boolean cacheBound;
	private boolean cacheStartRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Selects the shared cache file, preloads this activity's own file, and then shows the shown
	 * track's cache status and saved position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheBound = true;

			if (audioCacheService != null)
			{
				// Select the cache data file
				audioCacheService.switchFile("audio_cache.dat");

				// And perform a preload of the file unique to this activity
				audioCacheService.preloadFile("Podcast21844_cache.dat");

				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						refreshCacheStatus(selectedItem.uri);

						// When the service is already on this track its live position wins, so the
						// stored progress is restored only otherwise; a null audioService counts
						// as not playing.
						boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex;
						if (!playing)
							restoreProgress(selectedItem.uri);
					}

					// Runs only when a playlist exists, because the menu state depends on the
					// shown item.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private SeekBar seekBar;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible;
	/**
	 * Each tick flips the current time label between visible and invisible, so successive ticks
	 * alternate; stopBlink forces it visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private Playlist playlist;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private int toolbarColor;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast21844_activity_title);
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

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string-array resource rather than code.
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
		// Uses the static NavigationChecker shared by all instances of this activity.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids 11 to 19 are handled here; any other id goes to the superclass.
		int id = item.getItemId();
		Intent intent;
		AudioItem selectedItem;
		// Item ids match those added in onCreateContextMenu()
		switch (id)
		{
			// Download without autoplay; when the cache service is not bound, a DOWNLOAD start
			// intent asks the service to do the same.
			case 12:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUri(), false);
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Download and then play: the PendingIntent opens this playlist at the shown track
			// once the download ends, and a fresh request code from RequestCodes.next() keeps it
			// separate from other pending intents.
			case 11:
				if (playlist != null)
				{
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						int requestId = RequestCodes.next();
						PendingIntent intent2 = Podcast21844.pendingPlayIntent(this,
								playlist, trackIndex, selectedItem.title, requestId);
						if (audioCacheService != null)
							audioCacheService.downloadFile(getCurrentFileUri(), false, true, intent2);
						else
						{
							intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", intent2);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast21844");
					}
				}
				return true;
			// Id 15 plays with the preferred mode, while id 14 forces streaming even when the
			// preference says to download.
			case 15:
				playTrack(playerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast21844");
				return true;
			case 14:
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast21844");
				return true;
			// Pause is sent only when the service is on this very track.
			case 16:
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			// Stop goes out as a STOP intent whenever the service holds this playlist, even if it
			// is on another track of it.
			case 17:
				if (isPlayingThisPlaylist())
				{
					intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Cancel has no fallback intent, so it does nothing while the cache service is
			// unbound.
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case 19:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			// Rewind seeks the service to 0 and stores 0 for the service's current item, but
			// resets the seek bar only when that item is the shown track.
			case 18:
				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(0);

					// Store the rewound position in the cache
					if (audioCacheService != null && playlist != null)
					{
						selectedItem = playlist.getCurrentItem();
						if (selectedItem != null)
							audioCacheService.setProgress(selectedItem.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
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

		// The local broadcast manager must exist before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21844_activity_title);

		// The episode controls layout is inflated into the music_controls stub before the buttons
		// below are looked up, since they live in that layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated root keeps the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			// The stub is hidden if inflation gives back no view.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, pause button or button row opens the context menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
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

		// Resolved only once; the result names the podcast in analytics events sent by showTrack.
		if (podcastId == -1)
			podcastId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast21844");

		if (savedInstanceState != null)
		{
			// The playlist is still null here in a new instance, since it is first assigned in
			// onStart, so the restored index is usually shown by onStart's showTrack call.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21844_PlaylistManager.getCurrentPlaylist();
				showTrack(currentTrack);
			}
		}

		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 0xffffffff tells applyTint to take the toolbar text color from the theme.
		applyTint(0xffffffff);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Entries depend on the cache and service state at the moment of the long press; nothing
		// beyond the title is added while the cache service is unbound or there is no playlist.
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem selectedItem = playlist.getItem(trackIndex);
			// This branch covers a remote episode that is not cached yet, where download, cancel
			// and stream are the choices.
			if (selectedItem != null && selectedItem.isRemote() &&
					!audioCacheService.isCached(getCurrentFileUri()))
			{
				if (downloadEnabled)
				{
					if (canDownload(getCurrentFileUri()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFileUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState status = getCacheStatus(getCurrentFileUri());
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused; a QUEUED or NONE status still allows it.
				boolean canPlay = status != CacheItem.CacheState.STREAMING &&
						status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED;
				if (canPlay)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null)
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only when the seek bar is past 0.
			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the shown file is cached, whichever branch ran above.
			if (audioCacheService.isCached(getCurrentFileUri()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The item references are kept so updateMenuItems and onPrepareOptionsMenu can toggle
		// their visibility later without looking them up again.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Share shows on the toolbar only when shareEnabled is set; otherwise the item is removed
		// from the menu.
		if (shareEnabled)
		{
			MenuItem shareBarItem = menu.findItem(R.id.share);
			if (shareBarItem != null)
			{
				shareBarItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareBarItem != null)
				{
					shareBarItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareBarItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// setIntent makes onStart's later getIntent see the new TRACK_INDEX extra.
		if (intent != null)
		{
			setIntent(intent);

			// The playlist is replaced only when the manager has one; a missing or -1 track index
			// leaves the shown track as it is.
			Playlist newPlaylist = Podcast21844_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (currentTrack != -1)
				showTrack(currentTrack);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUri(), false);
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
			{
				// Shows the playlist's current index if it has one; otherwise a toast says there
				// is no current track or no playlist.
				int resourceId = 0;
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					resourceId = R.string.no_current_track;
				}
				else
					resourceId = R.string.error_no_playlist;
				Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			// Same steps as context item 18: seek to 0, store 0 for the service's item, and reset
			// the bar only for the shown track.
			case R.id.rewind:
				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(0);

					// Store the rewound position in the cache
					if (audioCacheService != null && playlist != null)
					{
						AudioItem selectedItem = playlist.getCurrentItem();
						if (selectedItem != null)
							audioCacheService.setProgress(selectedItem.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.share:
			{
				// Without a playlist the share text falls back to the activity title; with a
				// playlist but no item at trackIndex it becomes an empty string.
				String url = getTitle().toString();
				String desc = "";
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						desc = selectedItem.title;
						// The album field is used as the author in the share text.
						String author = selectedItem.album;
						String artist = selectedItem.artist;
						String date = selectedItem.date;
						// Builds "title (author, artist, date) uri" from whichever fields are
						// non-empty. For example, title "Ep 5", album "Show", no artist and a
						// parseable date give "Ep 5 (Show, <date>) <uri>". A date that fails to
						// parse is dropped, and a date alone that fails gives "Ep 5 () <uri>".
						if (author != null && author.length() > 0
								|| artist != null && artist.length() > 0
								|| date != null && date.length() > 0)
						{
							desc += " (";
							if (author != null && author.length() > 0)
							{
								desc += author;
								if (artist != null && artist.length() > 0)
									desc += ", " + artist;
								if (date != null && date.length() > 0)
								{
									Date dateTime = DateParser.parse(date);
									if (dateTime != null)
										desc += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), 524304);
								}
							}
							else if (artist != null && artist.length() > 0)
							{
								desc += artist;
								if (date != null && date.length() > 0)
								{
									Date dateTime = DateParser.parse(date);
									if (dateTime != null)
										desc += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), 524304);
								}
							}
							else if (date != null && date.length() > 0)
							{
								Date dateTime = DateParser.parse(date);
								if (dateTime != null)
								{
									desc += DateUtils.formatDateTime(this, dateTime.getTime(), 524304);
								}
							}
							desc += ")";
						}
						desc += " " + selectedItem.uri;
					}
					url = desc;
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				// The built text is passed as the argument of the listening_to format string.
				i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, url));
				startActivity(i);
				return true;
			}
			case R.id.stop:
				if (isPlayingThisPlaylist())
				{
					intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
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
		if (gotoTrackItem != null)
		{
			// Go-to-track shows only when this playlist is the service's and its current index is
			// set and differs from the shown track, e.g. current 4 and shown 2.
			if (playlist != null && audioService != null)
			{
				boolean livePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean gotoEnabled = livePlaylist && currentIndex != -1 &&
						currentIndex != trackIndex;
				gotoTrackItem.setVisible(gotoEnabled);
			}
			else
				gotoTrackItem.setVisible(false);
		}

		// Download items can show only when downloads are enabled, the cache is bound and a
		// playlist exists; otherwise all three are hidden.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null))
		{
			String currentUri = getCurrentFileUri();
			AudioItem selectedItem = playlist.getItem(trackIndex);
			boolean downloadable = (selectedItem != null) && selectedItem.isRemote() &&
					!audioCacheService.isCached(currentUri);
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(currentUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
			if (deleteItem != null)
				deleteItem.setVisible(downloadable && audioCacheService.isCached(getCurrentFileUri()));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Restored in onCreate from the "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist manager's current playlist is read only when the screen has none, so an
		// adopted service playlist is kept.
		if (playlist == null)
			playlist = Podcast21844_PlaylistManager.getCurrentPlaylist();

		// A shown or restored trackIndex wins over the launching intent's TRACK_INDEX.
		if (playlist != null)
		{
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (currentTrack != -1)
						showTrack(currentTrack);
				}
			}
		}

		// The play mode is read again on every start, so preference changes made on the
		// preferences screen apply on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only if neither bound nor already waiting for a connection; onServiceConnected
		// finishes the setup.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStartRequested)
		{
			// The cache service is started and bound, so as a started service it keeps running
			// after onStop unbinds.
			cacheStartRequested = true;

			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// Already bound: select the cache files again
			if (cacheBound && audioCacheService != null)
			{
				audioCacheService.switchFile("audio_cache.dat");

				audioCacheService.preloadFile("Podcast21844_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets it back to null, so registrations never double up.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Does nothing until the audio service is bound; onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Requested before unbinding, while audioCacheService still points at the bound service.
		AudioCacheService.requestSave(this, audioCacheService);

		// A bind that was only requested is unbound too, because bindService already registered
		// the connection.
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheStartRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Drop the view references
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int tint)
	{
		// A primary color of 0xffffffff is treated as no swatch, so only the tint is applied.
		if (primaryColor != 0xffffffff)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			LinearLayout header = findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarColor);
		}
		applyTint(tint);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Adds an item only if its id is not already in the menu, so the shared play, pause and stop
	 * ids appear at most once.
	 */
	private static void addMenuItem(ContextMenu menu, int action, int resourceId)
	{
		if (menu.findItem(action) == null)
			menu.add(Menu.NONE, action, 0, resourceId);
	}

	private void applyTint(int color)
	{
		// 0xffffffff is a marker for using the theme's toolbar text color; if the theme attribute
		// does not resolve, tintColor keeps its last value, which on the first call is 0xdfffffff.
		if (color == 0xffffffff)
		{
			int pref = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (pref != 0)
			{
				pref = ThemeUtils.getToolbarTextColor(this, pref);
				color = pref;
				tintColor = color;
			}
		}
		else
			tintColor = color;

		ImageView imageView = findViewById(R.id.play);
		// SRC_IN paints the icon shapes fully in the tint color.
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	private CacheItem.CacheState getCacheStatus(String fileUri)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(fileUri);
		// NONE stands in while the cache service is unbound.
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or item; callers
	 * check that a broadcast URI is non-empty before comparing, so an empty string never matches.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Looked up lazily because onStop drops the reference.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private boolean isCurrentTrack()
	{
		// The playlist's current index follows the service when the playlist object was adopted
		// from it.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isDownloading(String fileUri)
	{
		if (audioCacheService == null)
			return false;
		return audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPlayingCurrentTrack()
	{
		// Requires the service to hold this playlist and to be on the shown index, not merely on
		// the same playlist.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.trackIndex == trackIndex);
	}

	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fileUri);
		return (cacheStatus == CacheItem.CacheState.QUEUED ||
				cacheStatus == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isNowPlaying(String fileUri)
	{
		// Compares only with the shown track's URI; the audio service is not consulted.
		return fileUri != null && fileUri.length() > 0 &&
				fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Marks the shown file as PAUSED in the cache before sending the PAUSE intent to the service.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex))
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			startService(new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	private void playTrack(PlayerType playerType)
	{
		// An invalid trackIndex, such as -1 before any track is shown, makes the call do nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Make sure the service plays this playlist
			if (audioService != null)
			{
				// Handing over the playlist makes the service follow this screen's list even if it
				// held another.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item == null)
				return;

			// Local files and live streams are played directly; the seek bar's value, which may
			// hold a restored position, becomes SEEK_TO so playback resumes there.
			if (!item.isRemote() || item.type.isLiveStream())
			{
				Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null)
					audioCacheService.setProgress(item.uri, seekPosition);

				showCacheStatus(CacheItem.CacheState.PLAYING);

				startAudioIntent(serviceIntent);
			}
			else if (!item.type.isLiveStream() && item.isRemote())
			{
				// Remote episodes need the cache service to choose between playing a cached copy,
				// streaming and downloading; without it only a toast is shown.
				if (audioCacheService != null)
				{
					// A cached copy is played, and the status shows STREAMING only if the service
					// is already streaming this same file.
					if (audioCacheService.isCached(item.uri))
					{
						final Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);

						// Show streaming if the service is already streaming this file
						CacheItem.CacheState status =
								audioService != null && isNowPlaying(audioService.getCurrentItem().uri)
										&& audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
						showCacheStatus(status);

						startAudioIntent(serviceIntent);
					}
					else if (playerType == PlayerType.STREAM)
					{
						// In stream mode the status shows PLAYING only if the service already
						// plays a local copy of this file, otherwise STREAMING.
						final Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);

						// Show playing if the service already plays this file from the cache
						CacheItem.CacheState status =
								audioService != null && isNowPlaying(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile()
										? CacheItem.CacheState.PLAYING
										: CacheItem.CacheState.STREAMING;
						showCacheStatus(status);

						startAudioIntent(serviceIntent);
					}
					else
					{
						// Download mode: the seek position is saved first and the download starts
						// with autoplay true; a failed start or missing external storage only
						// shows a toast.
						if (canDownload(item.uri))
						{
							String fileUri = item.uri;
							if (fileUri != null && fileUri.length() > 0)
							{
								if (NetworkPolicy.isExternalStorageAvailable())
								{
									audioCacheService.setProgress(item.uri, getSeekPosition());
									if (!audioCacheService.download(fileUri, true))
										Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns the cache's status unless it is NONE or the cache is unbound, in which case
	 * unknownState is returned; a DOWNLOADED file stays DOWNLOADED, a NONE file with PLAYING
	 * passed gives PLAYING.
	 */
	private CacheItem.CacheState resolveStatus(String fileUri, CacheItem.CacheState unknownState)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(fileUri);
		return status != CacheItem.CacheState.NONE ? status : unknownState;
	}

	private void refreshCacheStatus(String fileUri)
	{
		// Does nothing while the cache service is unbound, so the status text keeps its last
		// value.
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
			showCacheStatus(status);
		}
	}

	private void resetSeekBar()
	{
		// Resets both the bar and the label, even when the bar is not found.
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void restoreProgress(String fileUri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fileUri);

			// Only restore a saved position
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatDurationMillis(progress));
			}
		}
	}

	private int getSeekPosition()
	{
		// Returns 0 when the seek bar is not found.
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Like the other setters here, this looks the view up only once and keeps the reference.
	 */
	private void setCurrentTime(String timeLabel)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeLabel);
	}

	private void setStatusText(String text)
	{
		if (statusView == null)
			statusView = findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(text);
	}

	private void setTotalTime(String timeLabel)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeLabel);
	}

	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusView == null)
			statusView = findViewById(R.id.status_text);
		if (statusView != null)
		{
			// Stopped and ready states show no status text
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusView.setText("");
			else
				statusView.setText(status.getLabel(this));
		}
	}

	/**
	 * Show a specific track's information on the screen.
	 *
	 * @param trackIndex Index of track to show.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Set only after the item is found, so an invalid index leaves the previous track on
		// screen.
		this.trackIndex = trackIndex;

		String title = item.title;
		String description = item.description;
		String date = "";
		// A parseable date is shown relative to now; one that fails to parse is shown as the raw
		// string.
		if (item.date != null && item.date.length() > 0)
		{
			Date dateDate = DateParser.parse(item.date);
			Date now = new Date();
			if (dateDate != null)
				date = DateUtils.getRelativeTimeSpanString(dateDate.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						327680).toString();
			else
				date = item.date;
		}
		String track = null;

		TextView titleView = findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);
		TextView textView = findViewById(R.id.track_text);

		if (this.trackIndex != -1 && playlist != null)
			track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
		if (textView != null)
		{
			if (track != null)
			{
				textView.setText(track);
				textView.setVisibility(View.VISIBLE);
			}
			else
				textView.setVisibility(View.GONE);
		}

		textView = findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
			textView.setVisibility(View.GONE);

		textView = findViewById(R.id.description_text);
		// A missing description is replaced by the no_description string.
		if (description == null)
			description = getString(R.string.no_description);
		if (textView != null)
			textView.setText(description);

		// No artist text is shown, so the artist views stay hidden
		String artist = "";
		TextView headingView = findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		textView = findViewById(R.id.artist_text);
		if (artist.length() > 0)
		{
			if (headingView != null)
				headingView.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (headingView != null)
				headingView.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		refreshCacheStatus(item.uri);
		// The download progress bar stays only while this file is downloading.
		if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// The seek bar max is in milliseconds, e.g. a duration of 1800 gives 1800000; items with
		// no duration keep the previous max and total time.
		if (item.duration > 0)
		{
			setTotalTime(FormatUtils.formatDuration(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		restoreProgress(item.uri);

		updateGotoTrackItem();
		updateMenuItems();

		// Run last so the play and pause buttons, blinking and status follow the service after the
		// views are filled.
		syncWithService();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, podcastId) + ")", "Show Track", title);
	}

	private void startAudioIntent(Intent intent)
	{
		// startService delivers the command, and binding if needed makes audioConnection fill
		// audioService later; when already bound the seek bar is refreshed now.
		startService(intent);

		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Already bound, so refresh the seek bar now
			updateSeekBar();
		}
	}

	private void stopBlink()
	{
		// Makes the label visible again so a stop mid-blink cannot leave it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	private boolean canDownload(String fileUri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
		// Downloads are allowed from any status except QUEUED, DOWNLOADING, DOWNLOADED and
		// PLAYING, so a NONE, STREAMING or PAUSED file can still be downloaded.
		return status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
	}

	private void syncWithService()
	{
		if (audioService == null)
			return;

		// Uses the same mapping as the STATE_CHANGED branch, but reads the service's state
		// directly instead of waiting for a broadcast.
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlink();
			showCacheStatus(resolveStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlink();
			showCacheStatus(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlink();
			showCacheStatus(resolveStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlink();
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isRemote())
				{
					if (audioCacheService == null || !audioCacheService.isCached(selectedItem.uri))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean livePlaylist = audioService != null && trackIndex != -1 &&
					isPlayingThisPlaylist() && !isCurrentTrack();
			// The menu is rebuilt only when visibility actually changes, so frequent state
			// broadcasts do not rebuild it each time.
			if (gotoTrackItem.isVisible() != livePlaylist)
			{
				gotoTrackItem.setVisible(livePlaylist);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateMenuItems()
	{
		// Collects changes across the three items so the menu is rebuilt at most once per call.
		boolean needsInvalidate = false;
		if (audioCacheService != null && playlist != null)
		{
			String currentFileUri = getCurrentFileUri();
			AudioItem selectedItem = playlist.getItem(trackIndex);
			// An item counts as downloadable only if it is remote and not cached yet.
			boolean downloadable = selectedItem != null && selectedItem.isRemote() &&
					!audioCacheService.isCached(currentFileUri);

			if (downloadItem != null)
			{
				boolean visible = downloadable && canDownload(currentFileUri);
				if (downloadItem.isVisible() != visible)
				{
					downloadItem.setVisible(visible);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = downloadable && isDownloading(currentFileUri);
				if (cancelDownloadItem.isVisible() != visible)
				{
					cancelDownloadItem.setVisible(visible);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = downloadable && audioCacheService.isCached(getCurrentFileUri());
				if (deleteItem.isVisible() != visible)
				{
					deleteItem.setVisible(visible);
					needsInvalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}
		if (needsInvalidate)
			supportInvalidateOptionsMenu();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// The button row toggles with the state: pause while playing, play otherwise.
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Update the seek bar according to the service's current state.
	 */
	private void updateSeekBar()
	{
		// The seek bar is looked up again on every call, and without the view or a bound service
		// nothing changes.
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar == null || audioService == null)
			return;

		boolean playingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
		// A prepared service on this track supplies max, position and total; otherwise the
		// position comes from the cache's saved progress, or is 0.
		if (audioService.isPrepared() && playingTrack)
		{
			this.seekBar.setMax(audioService.getDuration());
			int seekPosition = audioService.getPosition();
			String value;
			if (seekPosition > 0)
			{
				seekBar.setProgress(seekPosition);
				value = FormatUtils.formatDurationMillis(seekPosition);
			}
			else
			{
				seekBar.setProgress(0);
				value = "0:00";
			}
			setCurrentTime(value);
			int totalTime = audioService.getDuration();
			value = totalTime > 0 ? FormatUtils.formatDurationMillis(totalTime) : "0:00";
			setTotalTime(value);

			// Starts the once-a-second progress loop only while playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			AudioItem selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && selectedItem != null)
			{
				int seekPosition = audioCacheService.getProgress(selectedItem.uri);
				String value;
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					value = FormatUtils.formatDurationMillis(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					value = "0:00";
				}
				setCurrentTime(value);
			}
			else
				seekBar.setProgress(0);
		}

		// Each call installs a new listener, replacing the previous one.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags act: the service seeks only when it is on this track, but the
				// position is always saved to the cache, so dragging to 60000 while stopped makes
				// the next play send SEEK_TO 60000.
				if (fromUser && audioService != null)
				{
					boolean playingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
					if (playingTrack)
						audioService.seekTo(progress);
					setCurrentTime(FormatUtils.formatDurationMillis(progress));
					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentFileUri(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		boolean playingTrack2 = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
		updatePlayPauseButtons(audioService.isPlaying() && playingTrack2);
	}

	/**
	 * Reposts itself every second while the service plays; pausing, stopping, unbinding or onStop
	 * clearing seekBar ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean playingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex;
				if (playingTrack)
				{
					int seekPosition = audioService.getPosition();
					String value;
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						value = FormatUtils.formatDurationMillis(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						value = "0:00";
					}
					setCurrentTime(value);
				}

				// Keep updating once a second while playing
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Updates status and menu items from cache broadcasts that concern the shown file, except
	 * LOADED, which is matched by cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (filename != null)
				{
					// Both cache files selected in the cache connection count: the shared one and
					// this activity's own file.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast21844_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFileUri()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();

					updateMenuItems();

					// The status is shown as DOWNLOADED at once, before it is stored in the cache
					// below.
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);

					if (from != null && audioCacheService != null && playlist != null)
					{
						// -1 means the service is not on the shown track, and then only the status is stored.
						int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if (seekPosition != -1)
							audioCacheService.setStatusProgress(from, seekPosition, CacheItem.CacheState.DOWNLOADED);
						else
							audioCacheService.setStatus(from, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFileUri()))
				{
					// The deleted message stays for 4.5 seconds before the delayed runnable
					// replaces it with the playing, paused or cached state.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Replace the "deleted" message with the current state
								if (audioService != null)
								{
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								}
								else if (audioCacheService != null)
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));

								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast21844_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFileUri()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					// A message from the service is shown as is; without one, the generic ERROR
					// label is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
				{
					String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
					if (statusString != null)
					{
						// valueOf throws if the status string is not a CacheState constant name.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows byte progress, cancellation and errors from the file downloader for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFileUri()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
					// With a known total the text shows both sizes and the progress bar is scaled
					// to it; with a total of 0 only the bytes so far are shown.
					if (total > 0)
					{
						setStatusText(FormatUtils.formatByteProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						int progressInt = FormatUtils.toIntChecked(progress);
						int totalInt = FormatUtils.toIntChecked(total);

						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progressInt);
							// The bar hides once progress reaches the total, e.g. 5000000 of
							// 10000000 stays visible but 10000000 of 10000000 is gone.
							downloadProgress.setVisibility(progressInt < totalInt ?
									View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusText(FormatUtils.formatBytes(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFileUri()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					// The progress bar is hidden on cancel and error, since no more progress
					// broadcasts follow.
					hideDownloadProgress();

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);

					hideDownloadProgress();

					updateMenuItems();
				}
			}
		}
	}
}
