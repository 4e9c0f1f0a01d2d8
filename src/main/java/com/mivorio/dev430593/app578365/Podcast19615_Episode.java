/*
 * Shows one episode of the Podcast19615 playlist and drives its playback and offline caching
 * through two bound services. onStart takes the playlist from Podcast19615_PlaylistManager and
 * picks the track from saved state or the TRACK_INDEX extra. It then binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache and
 * undoes all of that. Commands go out as direct service calls when bound and as startService
 * intents otherwise, and the services' broadcasts come back into the status text, seek bar,
 * blinking time and menu visibility. playlist and trackIndex are the shared cursor: every helper
 * finds the shown episode through them, and most checks ask whether the audio service holds the
 * same playlist at the same index.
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

public class Podcast19615_Episode extends MivorioActivity
{
	/**
	 * Gates the download entries in both menus; it is static, so one value is shared by every
	 * instance of this activity.
	 */
	private static boolean downloadEnabled;
	/**
	 * -1 means not looked up yet; onCreate fills it and showTrack uses it to build the analytics
	 * category.
	 */
	int categoryId = -1;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * audioServiceBound turns true only once onServiceConnected finds a live service, while
	 * audioBindRequested is set as soon as bindService is called. Because of the second flag,
	 * onStart does not bind again while a connection is pending, and onStop unbinds in either
	 * case.
	 */
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Same bound and requested pairing as the audio flags, for the cache service.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private int toolbarColor;
	private SeekBar seekBar;
	/**
	 * Flipped on every Blinker tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * -1 means no episode is shown; showTrack changes it only to an index that has an item.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Used by the Play button and the Play context item; onStart replaces it with the default from
	 * PodcastPreferences on every start.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created on the main thread, so the delayed status refresh after a delete runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Looks the seek bar up lazily, because onStop clears the field and the view must then be
	 * found again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	/**
	 * Replaced by applyToolbarTint, which onCreate calls before the controls are shown.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			// Starts the shown track in the preferred mode; once playback runs,
			// updatePlayPauseButtons hands the buttons view to pauseClickListener instead.
			startPlayback(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast19615");
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds only a weak reference. If that reference is cleared, the method
			// returns with audioServiceBound still false, and audioBindRequested stays set until
			// onStop resets it.
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			if (audioService == null)
			{
				return;
			}
			audioServiceBound = true;

			// Refreshes the seek bar and buttons from whatever the service is doing now, before
			// any playlist swap below.
			updateProgressUi();

			if (playlist != null)
			{
				// There are four cases. If the service has no playlist, it takes ours. If it has
				// another playlist and is idle, ours replaces it. If it has another playlist and
				// is busy, it is left alone. If it has the same playlist, this activity adopts the
				// service's instance.
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0))
				{
					if (!playlist.isSamePlaylist(serviceList))
					{
						// A service that is preparing, playing or paused keeps its own playlist,
						// so opening this screen does not interrupt other playback.
						if ((serviceList.state != PlaybackState.Preparing) && (serviceList.state != PlaybackState.Playing) && (serviceList.state != PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						// Sharing the service's object means this activity then reads the
						// service's current index and state.
						playlist = serviceList;
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so the go-to-current-track item reflects the new
				// binding.
				supportInvalidateOptionsMenu();
				// The time starts blinking when the service is paused on exactly the episode shown
				// here.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == PlaybackState.Paused))
				{
					AudioItem itemForService = playlist.getCurrentItem();

					if ((itemForService != null) && itemForService.isSameAs(audioService.getCurrentItem()))
					{
						startBlink();
					}
				}
			}
			else
			{
				// With no playlist of its own yet, the activity adopts the service's playlist only
				// when the service runs player type 2 and that playlist names this class, by full
				// class name or by name fragment. It then shows the service's current track.
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() > 0) && (audioService.getPlayerType() == 2))
				{
					String className2 = Podcast19615_Episode.this.getClass().getName();
					if (className2.equals(serviceList.className) || className2.contains(serviceList.classNameFragment))
					{
						playlist = serviceList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// cacheServiceBound is set before the null check, so a cleared reference still counts
			// as bound and onStart will not bind again until onStop.
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();

			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// Selects the shared cache file, then preloads this podcast's own file; onStart
				// repeats the same pair when the service is already bound.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast19615_cache.dat");

				if (playlist != null)
				{
					// Restores the saved position only when the service is not already on this
					// exact track; otherwise the live position set by updateProgressUi applies.
					AudioItem itemForService = playlist.getItem(trackIndex);
					if (itemForService != null)
					{
						updateCacheStatus(itemForService.uri);

						boolean playlistInService = false;
						if (audioService != null)
						{
							Playlist serviceList = audioService.getPlaylist();
							if ((playlist.isSamePlaylist(serviceList)) && (audioService.trackIndex == trackIndex))
							{
								playlistInService = true;
							}
						}
						if (!playlistInService)
						{
							restoreProgress(itemForService.uri);
						}
					}
					// Menu visibility depends on cache state, which is only known once this
					// service is connected.
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast19615_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Each tick inverts blinkVisible; stopBlink stops the ticks and forces the time visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {  
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// Blink timer
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Static, so one checker is shared by all instances of this activity.
	 */
	private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * The same id can be offered by the superclass and by several branches of onCreateContextMenu,
	 * so an item is added only when no item with that id exists yet.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, stringId);
		}
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, android.view.View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		// The superclass adds its items first; the checks below then add only entries that are
		// still missing.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both the cache service and a playlist, the menu shows only its header.
		if ((audioCacheService == null) || (playlist == null))
		{
			// No services!
		}
		else
		{
			AudioItem item = playlist.getItem(trackIndex);
			// Remote episodes that are not yet cached get download, cancel, stream, pause and stop
			// choices. Cached or local episodes get play, pause and stop instead. Rewind and
			// delete are decided after either branch.
			if ((item != null) && (item.isRemote()) && (!audioCacheService.isCached(getCurrentFileUri())))
			{
				// Download is offered only while downloads are enabled and the cache reports none
				// of queued, downloading, downloaded or playing.
				if (downloadEnabled && (canDownload(getCurrentFileUri())))
				{
					addMenuItem(menu, MENU_ITEM_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_ITEM_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri()))
				{
					addMenuItem(menu, MENU_ITEM_ID_CANCEL, R.string.audio_context_menu_cancel_download);
				}
				boolean streamEnabled = false;
				String uri = getCurrentFileUri();
				if (audioCacheService != null)
				{
					CacheState state = audioCacheService.getStatus(uri);
					// Streaming is offered only when the episode is not streaming, downloading,
					// downloaded, playing or paused; NONE or QUEUED, for example, allow it.
					streamEnabled = (state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING) && (state != CacheState.PAUSED);
				}
				if (streamEnabled)
				{
					addMenuItem(menu, MENU_ITEM_ID_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying())
				{
					if (audioService.isPlaying())
					{
						addMenuItem(menu, MENU_ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
					}
				}
				if (isCurrentTrackPlaying())
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						addMenuItem(menu, MENU_ITEM_ID_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			else if (audioService == null)
			{
				// isCurrentTrackPlaying returns false while audioService is null, so the negation
				// is true, isPlaying is never reached, and Play is always added in this branch.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addMenuItem(menu, MENU_ITEM_ID_PLAY, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// Play appears unless the service is actively playing this very track; Pause
				// appears only when it is, and Stop when it is playing or paused.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addMenuItem(menu, MENU_ITEM_ID_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying())
				{
					if (audioService.isPlaying())
					{
						addMenuItem(menu, MENU_ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
					}
				}
				if (isCurrentTrackPlaying())
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						addMenuItem(menu, MENU_ITEM_ID_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Reads the field rather than getSeekBar, so after onStop clears it no Rewind item is
			// offered until the seek bar is found again.
			if ((seekBar != null) && (seekBar.getProgress() > 0))
			{
				addMenuItem(menu, MENU_ITEM_ID_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any cached episode, whichever branch ran above.
			if (audioCacheService.isCached(getCurrentFileUri()))
			{
				addMenuItem(menu, MENU_ITEM_ID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Cases that break fall through to the play analytics event below; cases that return early
		// record nothing.
		Intent intent;
		PlayerType playerType;

		switch (item.getItemId())
		{
			case MENU_ITEM_ID_DOWNLOAD_AND_PLAY :
			{
				if (playlist == null)
				{
					return true;
				}
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem == null)
				{
					return true;
				}

				// A fresh request code keeps this PendingIntent apart from ones made for other
				// episodes, since PendingIntents with equal intents and equal codes are shared.
				int id = RequestCodes.next();
				PendingIntent playIntent = Podcast19615.createPlayPendingIntent(Podcast19615_Episode.this, playlist, trackIndex, playItem.title, id);
				if (audioCacheService != null)
				{
					// A bound service is called directly. Otherwise the same request goes out as a
					// DOWNLOAD intent carrying the uri, the autoplay flag and the pending intent
					// from createPlayPendingIntent.
					audioCacheService.downloadFile(getCurrentFileUri(), false, true, playIntent);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
					startService(intent);
				}

				break;
			}

			case MENU_ITEM_ID_DOWNLOAD :
			{
				// A plain download without autoplay; the fallback intent carries AUTOPLAY false
				// and no pending intent.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);

					startService(intent);
				}
				return true;
			}

			case MENU_ITEM_ID_CANCEL :
			{
				// Cancelling needs a bound service; without one this choice does nothing.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}

			case MENU_ITEM_ID_PLAY :
				// Play follows the preferred mode, while Stream forces streaming whatever the
				// preference is.
				playerType = playMode;
				startPlayback(playerType);
				break;

			case MENU_ITEM_ID_STREAM :
				playerType = PlayerType.STREAM;
				startPlayback(playerType);
				break;

			case MENU_ITEM_ID_PAUSE :
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				return true;

			case MENU_ITEM_ID_STOP :
				// STOP is sent only when the service holds this playlist, so playback of another
				// playlist keeps running.
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case MENU_ITEM_ID_REWIND :
				// Seeks the service to zero and stores 0 as the saved position of the playlist's
				// current item. The seek bar and time text reset only when the service is on the
				// shown track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null)
						{
							audioCacheService.setProgress(playItem.uri, 0);
						}
					}

					if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
					{
						seekBar.setProgress(0); // 0:00
						setCurrentTime("0:00"); // 0:00
					}
				}
				return true;

			case MENU_ITEM_ID_DELETE :
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			default :
				return super.onContextItemSelected(item);
		}

		// Reached only by Download and Play, Play, and Stream.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast19615");

		return true;
	}
	/**
	 * True whenever the service holds this playlist at trackIndex, whether it is playing, paused
	 * or stopped; callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying()
	{
		if (audioService == null)
		{
			return false;
		}
		if (playlist == null)
		{
			return false;
		}
		return ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
	}

	/**
	 * Like isCurrentTrackPlaying, but ignores which track the service is on.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService == null)
		{
			return false;
		}
		if (playlist == null)
		{
			return false;
		}
		return (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Matches a broadcast's file against the shown episode. Empty input is rejected first, so the
	 * empty string that getCurrentFileUri returns when nothing is shown never matches.
	 */
	private boolean isNowPlaying(String fileUri)
	{
		if ((fileUri == null) || (fileUri.length() <= 0))
		{
			return false;
		}
		return (fileUri.equals(getCurrentFileUri()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast19615_activity_title);

		// The controls are inflated into a ViewStub; if inflation returns nothing, the stub is
		// hidden.
		ViewStub suppliedStub = (ViewStub) findViewById(R.id.music_controls);
		if (suppliedStub != null)
		{
			suppliedStub.setLayoutResource(R.layout.episode_controls);
			// The inflated root keeps its own id from episode_controls.
			suppliedStub.setInflatedId(View.NO_ID);
			View inflated = suppliedStub.inflate();
			if (inflated == null)
			{
				suppliedStub.setVisibility(View.GONE);
			}
		}

		// Each button is registered for the context menu, so a long press opens
		// onCreateContextMenu with the episode actions.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (categoryId == -1)
		{
			// Looked up at most once per instance, since -1 marks it as unset.
			categoryId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19615");
		}

		if (savedInstanceState != null)
		{
			// trackIndex comes back from the "Track" key that onSaveInstanceState writes. If
			// playlist is still null at this point, onStart shows that index after loading the
			// playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1))
			{
				showTrack(trackIndex);
			}
		}
		// Without a restored index, the launch intent's TRACK_INDEX is used; showTrack ignores -1
		// and any index without an item.
		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19615_PlaylistManager.getLoadedPlaylist();
				showTrack(index);
			}
		}

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarTint take the text color from the theme's toolbar style.
		applyToolbarTint(-1); // Default
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
			// Stores the new intent so that later getIntent calls, such as the one in onStart,
			// read its TRACK_INDEX.
			setIntent(intent);

			Playlist loadedPlaylist = Podcast19615_PlaylistManager.getLoadedPlaylist();

			// The current playlist is kept if the manager has none loaded.
			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
			}

			int playlistIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (playlistIndex != -1)
			{
				showTrack(playlistIndex);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// References to these four items are kept so that updateMenuItems and updateGotoItem can
		// change their visibility outside this callback.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// shareEnabled starts false, so the share item is removed unless that field has been set
		// to true.
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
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
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			// goto current track menu item
			case R.id.goto_current_track :
			{
				// Jumps to the playlist's current index. Otherwise a toast gives the reason: no
				// playlist, or no current track (-1).
				int messageId;

				if (playlist == null)
				{
					messageId = R.string.error_no_playlist;
				}
				else
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						showTrack(index);
						return true;
					}

					messageId = R.string.no_current_track;
				}

				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

				return true;
			}

			case R.id.rewind :
				// Performs the same steps as the Rewind context item.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
						{
							audioCacheService.setProgress(item2.uri, 0);
						}
					}

					if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
					{
						seekBar.setProgress(0); // 0:00
						setCurrentTime("0:00"); // 0:00
					}
				}
				return true;

			case R.id.download :
			{
				// Performs the same steps as the Download context item, without autoplay.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case R.id.cancel_download :
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}

			case R.id.delete :
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}

			case R.id.stop :
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Builds "title (artist, album, date) uri" and leaves out empty parts. For example,
			// title "Ep 5", artist "Host", an empty album and a parseable date give "Ep 5 (Host,
			// <short date>) <uri>".
			case R.id.share :
			{
				String shareText = "";

				String screenTitle = getTitle().toString();

				if (playlist != null)
				{
					AudioItem shareTrack = playlist.getItem(trackIndex);
					if (shareTrack != null)
					{
						String titleText = shareTrack.title;
						String subtitle = shareTrack.artist; // Artist
						String album = shareTrack.album;
						String date = shareTrack.date;

						boolean haveSubtitle = (subtitle != null) && (subtitle.length() > 0);
						boolean haveAlbum = (album != null) && (album.length() > 0);
						boolean haveDate = (date != null) && (date.length() > 0);

						// If the only non-empty part is a date that DateParser cannot parse,
						// nothing goes inside the brackets and the text reads "title ()".
						if (haveSubtitle || haveAlbum || haveDate)
						{
							String infoText = titleText + " (";
							if (haveSubtitle)
							{
								infoText += subtitle;
								if (haveAlbum)
								{
									infoText += ", " + album;
								}
								if (haveDate)
								{
									Date publicationDate = DateParser.parse(date);
									if (publicationDate != null)
									{
										infoText += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum)
							{
								infoText += album;
								if (haveDate)
								{
									Date publicationDate = DateParser.parse(date);
									if (publicationDate != null)
									{
										infoText += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveDate)
							{
								Date publicationDate = DateParser.parse(date);
								if (publicationDate != null)
								{
									infoText += DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							titleText = infoText + ")";
						}

						shareText = titleText + " " + shareTrack.uri;
					}
					// When no episode exists at trackIndex, shareText is still empty, so the
					// message gets an empty title.
					screenTitle = shareText;
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string, and the send intent is started
				// below without a chooser.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, screenTitle));
				break;
			}

			case R.id.preferences :
			{
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}

			default :
				return super.onOptionsItemSelected(item);
		}

		// Only Share and Preferences reach this point; every other case returns earlier.
		startActivity(intent);

		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			// The go-to item needs both a playlist and a bound service to compare.
			if ((playlist == null) || (audioService == null))
			{
				gotoCurrentTrackItem.setVisible(false);
			}
			else
			{
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentTrackIndex = playlist.getCurrentIndex();

				// Visible when the service holds this playlist, the playlist has a current track
				// and that track is not the one shown. For example, current 3 with shown 1 makes
				// it visible, and current 1 with shown 1 hides it.
				gotoCurrentTrackItem.setVisible((playlistActive && currentTrackIndex != -1) && (currentTrackIndex != this.trackIndex));
			}
		}

		// canCache is true only for a remote episode that is not yet cached; Download and Cancel
		// also need the matching cache state.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null))
		{
			String uri = getCurrentFileUri();
			boolean canCache = false;
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && (item.isRemote()))
			{
				if (!audioCacheService.isCached(uri))
				{
					canCache = true;
				}
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(canCache && canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(canCache && (audioCacheService.isCached(getCurrentFileUri())));
			}
		}
		else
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

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means there is no swatch color. The text color is still applied, and a text color of
		// -1 falls back to the theme.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}

			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(textColor);
	}

	/**
	 * Progress is in milliseconds, matching the seek bar's max; returns 0 when the bar cannot be
	 * found.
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
	 * Decides the Cancel items in the context menu and in onPrepareOptionsMenu; updateMenuItems
	 * uses isDownloading instead, which leaves out QUEUED.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState cacheStatus = audioCacheService.getStatus(uri);
		return (cacheStatus == CacheState.QUEUED) || (cacheStatus == CacheState.DOWNLOADING);
	}

	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		return (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING);
	}

	/**
	 * Any state other than queued, downloading, downloaded or playing allows a new download;
	 * without a bound cache service nothing can be downloaded.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState cacheStatus = audioCacheService.getStatus(uri);

		return (cacheStatus != CacheState.QUEUED) && (cacheStatus != CacheState.DOWNLOADING) && (cacheStatus != CacheState.DOWNLOADED) && (cacheStatus != CacheState.PLAYING);
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheState getCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(uri);
		}
		return CacheState.NONE;
	}

	/**
	 * The cache state wins unless it is NONE. For example, a downloaded episode that starts
	 * playing shows DOWNLOADED, while one with no cache entry shows the fallback PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState fallbackState)
	{
		CacheState cacheState;

		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getStatus(uri);
		}
		else
		{
			cacheState = CacheState.NONE;
		}

		if (cacheState != CacheState.NONE)
		{
			return cacheState;
		}

		return fallbackState;
	}

	private void showCacheStatus(CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			// STOPPED and READY clear the text; every other state shows its own label.
			if ((status == CacheState.STOPPED) || (status == CacheState.READY))
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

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

	/**
	 * Exactly one of Play and Pause is made visible (when both are found), and a click on the
	 * surrounding buttons view does the opposite of the current state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean currentTrackPlaying = isPlaying;

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(currentTrackPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(currentTrackPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(currentTrackPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void pausePlayback()
	{
		// Marks the episode PAUSED in the cache before asking the service to pause, so the cache
		// already holds that state when the service's broadcast arrives.
		if (isCurrentTrackPlaying())
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private void startPlayback(PlayerType playerType)
	{
		// Does nothing without a playlist or for an index outside it.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			if (audioService != null)
			{
				// The playlist goes to the service before the PLAY intent, so that the TRACK_INDEX
				// extra refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local files and assets play at once, and live streams start nothing. Remote
				// items need the cache service: they play if cached, stream in STREAM mode, or
				// otherwise start a download.
				if ((item.isLocalFile()) || (item.isAsset()))
				{
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					// The current seek bar position is sent as SEEK_TO and also stored in the
					// cache, so playback resumes where the bar shows.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					showCacheStatus(CacheState.PLAYING);
					startAndBindAudio(intent);
				}
				else if (!item.type.isLiveStream())
				{
					if (item.isRemote())
					{
						if (audioCacheService != null)
						{
							if (audioCacheService.isCached(item.uri))
							{
								Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);

								boolean streaming = false;
								if (audioService != null)
								{
									// STREAMING is shown when the service already has this uri and
									// is streaming it; otherwise PLAYING is shown.
									if (isNowPlaying(audioService.getCurrentItem().uri))
									{
										if (audioService.isStreaming())
										{
											streaming = true;
										}
									}
								}
								if (streaming)
								{
									showCacheStatus(CacheState.STREAMING);
								}
								else
								{
									showCacheStatus(CacheState.PLAYING);
								}

								startAndBindAudio(intent);
							}
							else
							{
								if (playerType == PlayerType.STREAM)
								{
									Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
									audioCacheService.setProgress(item.uri, seekPosition);

									boolean playing = false;
									if (audioService != null)
									{
										// In the reverse case, PLAYING is shown when the service
										// already plays this uri from a local file.
										if (isNowPlaying(audioService.getCurrentItem().uri))
										{
											if (audioService.isPlayingLocalFile())
											{
												playing = true;
											}
										}
									}
									if (playing)
									{
										showCacheStatus(CacheState.PLAYING);
									}
									else
									{
										showCacheStatus(CacheState.STREAMING);
									}

									startAndBindAudio(intent);
								}
								else
								{
									// In download mode, a download starts only when the cache
									// state allows one.
									if (canDownload(item.uri))
									{
										String uri = item.uri;
										if ((uri == null) || (uri.length() <= 0))
										{
											return;
										}
										if (!NetworkPolicy.isExternalStorageAvailable())
										{
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											return;
										}
										// The position is saved first, so a later play of the
										// downloaded file resumes there.
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.download(uri, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else
						{
							// Remote items cannot be handled without the cache service, so the
							// user gets a toast instead.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	private void startAndBindAudio(Intent intent)
	{
		// startService keeps the service running beyond the binding, and the binding delivers the
		// service object.
		startService(intent);
		if (!audioServiceBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// When already bound, no onServiceConnected follows, so the UI is refreshed here.
			updateProgressUi();
		}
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

		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			// Loaded only when missing, so a playlist set earlier by onNewIntent or by the service
			// connection is kept.
			playlist = Podcast19615_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null)
		{
			// A known trackIndex wins over the launch intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent launchIntent = getIntent();
				if (launchIntent != null)
				{
					int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		// Read on every start, so a changed preference applies after returning from the
		// preferences screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioBindRequested)
		{
			audioBindRequested = true;
			// The audio service is only bound here, not started; startAndBindAudio starts it when
			// playback begins.
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			// The cache service is both started and bound, and BIND_IMPORTANT raises its priority
			// while this activity is bound to it.
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			if (audioCacheService != null)
			{
				// Already bound from an earlier start, so the same file selection that
				// onServiceConnected makes is repeated here.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast19615_cache.dat");
			}
		}

		if (audioReceiver == null)
		{
			// Each receiver is registered once per start; onStop unregisters it and sets the field
			// to null, which allows the next registration.
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			// Register download complete receiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Finds the seek bar again; with no service bound yet it does nothing more, and
		// onServiceConnected refreshes once the binding arrives.
		updateProgressUi();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves cache state while the service reference is still held, because it is cleared just
		// below.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioServiceBound || audioBindRequested)
		{
			// Unbinds even when the bind was only requested, because bindService registered the
			// connection either way.
			unbindService(audioConnection);

			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheConnection);

			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropped so that these views are looked up again on the next start.
		statusText = null;
		seekBar = null;
	}

	private void applyToolbarTint(int color)
	{
		if (color == -1)
		{
			// If the theme attribute is missing, toolbarTint keeps its previous value.
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
				toolbarTint = color;
			}
		}
		else
		{
			toolbarTint = color;
		}

		// The tint goes to the play and pause icons and to the texts in the controls and header.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
	}

	private String getCurrentFileUri()
	{
		// Returns "" when no episode is at trackIndex; every uri comparison in this class treats
		// that as no match.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Item ids for the episode context menu, handled in onContextItemSelected.
	 */
	private static final int MENU_ITEM_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_ID_DOWNLOAD = 12;
	private static final int MENU_ITEM_ID_CANCEL = 13;
	private static final int MENU_ITEM_ID_STREAM = 14;
	private static final int MENU_ITEM_ID_PLAY = 15;
	private static final int MENU_ITEM_ID_PAUSE = 16;
	private static final int MENU_ITEM_ID_STOP = 17;
	private static final int MENU_ITEM_ID_REWIND = 18;
	private static final int MENU_ITEM_ID_DELETE = 19;

	/**
	 * Follows the audio service's broadcasts; only state and position updates for the shown
	 * episode change the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				// The controls are reset to idle unless three things hold: the broadcast is for
				// player type 2, the playlist's current index is the shown one, and CURRENT_ITEM
				// matches that item. For example, while index 4 is current and index 2 is shown,
				// the seek bar resets and Play shows.
				if ((playerType != 2) || (playlist == null) || (currentItem == null) || (playlist.getCurrentIndex() != trackIndex) || !currentItem.isSameAs(playlist.getCurrentItem()))
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
				else
				{
					// valueOf needs the STATE extra to be a PlaybackState name; a missing or
					// unknown name throws.
					updatePlayPauseButtons(PlaybackState.valueOf(stateString) == PlaybackState.Playing);
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing)
					{
						updateProgressUi();
						stopBlink();
						// Shows a stronger cache state, such as DOWNLOADED, in place of plain
						// PLAYING.
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
					}
					else if (PlaybackState.valueOf(stateString) == PlaybackState.Paused)
					{
						startBlink();
						showCacheStatus(CacheState.PAUSED);
					}
					else if (PlaybackState.valueOf(stateString) == PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlink();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					}
					else if (PlaybackState.valueOf(stateString) == PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);

							if ((item != null) && (item.isRemote()))
							{
								if ((audioCacheService == null) || (!audioCacheService.isCached(item.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (isNowPlaying(fileUri))
				{
					// Saved to the cache on each update, so the position survives leaving the
					// screen.
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(fileUri, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local shadows the field; the screen follows the service to its new track
				// only when the service holds this playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast19615_Episode.this.trackIndex && isPlaylistActive())
				{
					showTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
			{
				if (audioService == null)
				{
					// Nothing to do
				}
				else
				{
					// Errors are shown only while the service is bound.
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache changes for the shown episode, found by comparing the FROM_URI or FILE extra
	 * with its uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (filename != null)
				{
					// Only the two cache files that this screen selects affect its menus.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast19615_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// The download has finished or the file was already cached, so the
						// progress bar is hidden and the menus drop their download items.
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheState.DOWNLOADED);

						if ((audioCacheService != null) && (playlist != null))
						{
							// Here -1 means the service gave no position for this track. In that case only the
							// DOWNLOADED state is saved and the stored position is kept.
							int position = -1;
							// A position is taken from the service only while it is on the shown
							// track.
							if (isCurrentTrackPlaying())
							{
								position = audioService.getPosition();
							}
							if (position != -1)
							{
								audioCacheService.setStatusProgress(fromUri, position, CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						setStatusMessage(context.getString(R.string.status_deleted));

						// The deleted message stays for 4500 ms and then gives way to the real
						// state: PLAYING or PAUSED from the service, or otherwise the cache's own
						// status.
						if (handler != null)
						{
							handler.postDelayed(new Runnable() {
								@Override
								public void run()
								{
									if (audioService == null)
									{
										if (audioCacheService != null)
										{
											showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
										}
									}
									else
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showCacheStatus(CacheState.PAUSED);
										}
										else
										{
											if (audioCacheService != null)
											{
												showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
											}
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast19615_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if ((fileUri != null) && (fileUri.length() > 0))
				{
					if (fileUri.equals(getCurrentFileUri()))
					{
						String stateString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
						if (stateString != null)
						{
							// valueOf needs the STATUS extra to be a CacheState name.
							CacheState cacheState = CacheState.valueOf(stateString);
							showCacheStatus(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows byte progress, cancellation and errors for downloads of the shown episode.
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
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);

						// With a known total, the text shows both numbers and the bar tracks them.
						// For example, 500 of 1000 bytes shows the bar half full, and 1000 of 1000
						// hides it. With a total of 0, only the byte count is shown.
						if (total > 0)
						{
							setStatusMessage(FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

							int progressValue = FormatUtils.toIntChecked(progress);
							int totalValue = FormatUtils.toIntChecked(total);

							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalValue);
								downloadProgress.setProgress(progressValue);
								downloadProgress.setVisibility((progressValue < totalValue) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Fills the screen for the episode at index and makes it the shown track; an index without an
	 * item changes nothing.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}

		trackIndex = index;

		String title = item.title;
		String description = item.description;

		String date = "";
		String artist = "";

		if ((item.date != null) && (item.date.length() > 0))
		{
			Date trackDate = DateParser.parse(item.date);
			Date now = new Date();
			if (trackDate != null)
			{
				// A parseable date is shown as an abbreviated time span relative to now, at minute
				// resolution; an unparseable date is shown as its raw text.
				date = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = item.date;
			}
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null)
		{
			titleView.setText(title);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if ((trackIndex != -1) && (playlist != null))
		{
			// The label is 1-based: index 0 in a 12-episode playlist reads as 1 of 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (trackTextView != null)
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
			{
				trackTextView.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if ((date == null) || (date.length() <= 0))
		{
			if (dateTextView != null)
			{
				dateTextView.setVisibility(View.GONE);
			}
		}
		else
		{
			if (dateTextView != null)
			{
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null)
		{
			// A null description is replaced by the no_description text.
			if (description == null)
			{
				description = getString(R.string.no_description);
			}
			descriptionTextView.setText(description);
		}

		TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0)
		{
			if (artistHeadingView != null)
			{
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null)
			{
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null)
			{
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingView != null)
			{
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null)
			{
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null)
			{
				artistTextView.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(item.uri);
		// The download progress bar stays visible only while the episode is downloading.
		if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		if (item.duration > 0)
		{
			setTotalTime(FormatUtils.formatDuration(item.duration)); // Get item length
			if (getSeekBar() != null)
			{
				// item.duration is in seconds and the seek bar in milliseconds, so 90 seconds
				// gives a max of 90000.
				seekBar.setMax(item.duration * 1000);
			}
		}

		// The saved progress is shown first; syncWithService then overrides the buttons and status
		// when a service is bound.
		restoreProgress(item.uri);

		updateGotoItem();
		updateMenuItems();
		syncWithService();
		getActivityTitleForAnalytics();

		Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, categoryId) + ")", "Show Track", title);
	}

	/**
	 * Only positive saved positions are shown, so a saved 0 leaves the bar and time as they were.
	 */
	private void restoreProgress(String uri)
	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getProgress(uri);
			if ((seekPosition > 0) && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition); // Restore seek position
				setCurrentTime(FormatUtils.formatDurationMillis(seekPosition)); // Set last position
			}
		}
	}

	/**
	 * Always sets the time text to 0:00, even when the seek bar cannot be found.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0); // 0:00
		}
		setCurrentTime("0:00");
	}

	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			showCacheStatus(audioCacheService.getStatus(uri));
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(timeText);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays. It stops when playback pauses or
	 * stops, or once onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (seekBar == null)
			{
				return;
			}

			if (audioService == null)
			{
				// Nothing to do
			}
			else
			{
				if ((audioService.isPlaying() || (audioService.isPaused())))
				{
					boolean playlistInService = false;

					if (playlist != null)
					{
						Playlist serviceList = audioService.getPlaylist();
						if (playlist.isSamePlaylist(serviceList))
						{
							playlistInService = true;
						}
					}

					// The bar moves only when the service is on the shown track, but the repost
					// below happens regardless.
					if (playlistInService && audioService.trackIndex == trackIndex)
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

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000); // Use milliseconds
					}
				}
			}
		}
	};

	private void updateProgressUi()
	{
		// Looked up on each call, so the bar is found again after onStop cleared the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null)
			{
				// Nothing to do
			}
			else
			{
				boolean playlistInService = false;

				if (playlist != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (playlist.isSamePlaylist(serviceList))
					{
						playlistInService = true;
					}
				}

				// Narrows "same playlist" to "same playlist and same track".
				if (playlistInService && audioService.trackIndex == trackIndex)
				{
					playlistInService = true;
				}
				else
				{
					playlistInService = false;
				}

				// When the service is prepared on this track, duration and position come from it;
				// otherwise the bar shows the position saved in the cache, or 0.
				if (audioService.isPrepared() && playlistInService)
				{
					seekBar.setMax(audioService.getDuration()); // Progress bar width is in milliseconds

					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position); // Progress bar width is in milliseconds
						setCurrentTime(FormatUtils.formatDurationMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTime(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");

					if (audioService.isPlaying())
					{
						// Starts the once-a-second updater, which keeps itself going while
						// playback lasts.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					AudioItem item = null;
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
					}
					if ((audioCacheService != null) && (item != null))
					{
						int seekPosition = audioCacheService.getProgress(item.uri);
						if (seekPosition > 0)
						{
							seekBar.setProgress(seekPosition); // Progress bar width is in milliseconds
							setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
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

				// The listener is set again on each call, and only user drags act on it.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
						if (fromUser && (audioService != null))
						{
							boolean currentTrackPlaying = false;
							if (playlist != null)
							{
								Playlist serviceList = audioService.getPlaylist();
								if (playlist.isSamePlaylist(serviceList))
								{
									currentTrackPlaying = true;
								}
							}
							// A drag seeks the service only when it is on the shown track. The
							// time text and the saved position update either way, so a later play
							// starts from the dragged point.
							if (currentTrackPlaying && audioService.trackIndex == trackIndex)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(FormatUtils.formatDurationMillis(progress));

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
				});

				// Pause shows only when the service is playing this very track.
				boolean isPlaying = false;
				if (audioService.isPlaying())
				{
					if (playlistInService && audioService.trackIndex == trackIndex)
					{
						isPlaying = true;
					}
				}

				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Works only once currentTimeText has been found; until then the Blinker's ticks also change
	 * nothing.
	 */
	private void stopBlink()
	{
		if ((blinker != null) && (currentTimeText != null))
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Changes visibility only where it differs and invalidates the options menu once if anything
	 * changed, so repeated broadcasts do not rebuild the menu for nothing.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;

		// Without a cache service or a playlist, every cache item is hidden.
		if ((audioCacheService == null) || (playlist == null))
		{
			if ((downloadItem != null) && (downloadItem.isVisible()))
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible()))
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		else
		{
			String uri = getCurrentFileUri();
			boolean canCache = false;
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && (item.isRemote()))
			{
				if (!audioCacheService.isCached(uri))
				{
					canCache = true;
				}
			}
			if (downloadItem != null)
			{
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = (canCache && canDownload(uri));
				if (currentVisible != newVisible)
				{
					invalidate = true;
					downloadItem.setVisible(newVisible);
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean newVisible = (canCache && isDownloading(uri));
				if (currentVisible != newVisible)
				{
					invalidate = true;
					cancelDownloadItem.setVisible(newVisible);
				}
			}
			if (deleteItem != null)
			{
				boolean currentVisible = deleteItem.isVisible();
				boolean newVisible = (canCache && (audioCacheService.isCached(getCurrentFileUri())));
				if (currentVisible != newVisible)
				{
					invalidate = true;
					deleteItem.setVisible(newVisible);
				}
			}
		}
		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean currentVisible = gotoCurrentTrackItem.isVisible();
			// Visible only with a bound service, a shown track, this playlist in the service, and
			// a current index that differs from the shown one.
			boolean newVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && (!isCurrentTrack()));
			if (currentVisible != newVisible)
			{
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	private boolean isCurrentTrack()
	{
		if (playlist == null)
		{
			return false;
		}
		return (playlist.getCurrentIndex() == trackIndex);
	}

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
	 * Applies the service's current playback state to the controls in the same way as a
	 * STATE_CHANGED broadcast, so a newly shown track reflects playback at once. Does nothing
	 * while the service is not bound.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == PlaybackState.Playing)
			{
				updateProgressUi();
				stopBlink();
				showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
			}
			else if (playbackState == PlaybackState.Paused)
			{
				startBlink();
				showCacheStatus(CacheState.PAUSED);
			}
			else if (playbackState == PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlink();
				showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
			}
			else if (playbackState == PlaybackState.Preparing)
			{
				stopBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if ((item != null) && (item.isRemote()))
					{
						if ((audioCacheService == null) || (!audioCacheService.isCached(item.uri)))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
}
