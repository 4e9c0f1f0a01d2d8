/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching.
 * It binds to AudioService for playback and to AudioCacheService for download state and saved
 * positions. Both service references, their bound/started flags and the selected trackIndex are
 * shared state that most helpers read. Binding and three local broadcast receivers are set up in
 * onStart and torn down in onStop, and the receivers turn service broadcasts about playback,
 * position, downloads and cache status into seek bar, status text, button and menu updates. Clicks
 * on the buttons, context menu and options menu become intents or direct calls on the bound
 * services.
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

/**
 * Episode screen tied to the playlist entry at trackIndex; most broadcasts are filtered against
 * getCurrentUri() or the service's track, so updates for other episodes leave this screen alone.
 */
public class Podcast21767_Episode extends MivorioActivity {
	protected boolean isDetailActivity() { return true; }
	protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * Gates the download entries in the context menu and the download, cancel and delete options
	 * items; being static, it is shared by every instance of this activity.
	 */
	private static boolean downloadsEnabled=false;
	/**
	 * Shared helper that isParentReachable asks whether the up-navigation target can be reached.
	 */
	private static MivorioActivity.NavigationChecker navigationHelper=new MivorioActivity.NavigationChecker();
	/**
	 * Index of this screen in the app's activity list, looked up once in onCreate and used to
	 * build the Show Track analytics category; -1 means not looked up yet.
	 */
	int analyticsId=-1;
	/**
	 * Index into playlist of the episode on screen; -1 means none, so getCurrentUri() returns an
	 * empty string. It is saved under "Track" when the activity is recreated.
	 */
	private int trackIndex=-1;
	/**
	 * Playlist the episode belongs to; it may be swapped for the service's own instance when
	 * isSamePlaylist matches, so that both sides then share one object.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Set to true before bindService returns, so a second onStart before the connection arrives
	 * does not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceStarted;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service; cacheBound is set on connection even when the weak
	 * reference turns out empty.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Phase of the blinking elapsed-time label, flipped on each blinker tick.
	 */
	private boolean statusVisible;
	private TextView statusView;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean shareEnabled=false;
	/**
	 * Mode used by the play button and the plain Play context entry; it is overwritten from
	 * preferences on each onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Options items captured in onCreateOptionsMenu so that later broadcasts can toggle their
	 * visibility without rebuilding the menu; they are null until the menu is first created.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Main-thread handler used to delay restoring the status line after a delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Colour applied to the play/pause icons and the text labels; applyTint replaces it with the
	 * toolbar text colour or the theme colour.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Last toolbar colour reported by the swatch callback, painted onto the controls and the
	 * header.
	 */
	private int toolbarColor;

	/**
	 * Single listener instances, so updateControlButtons can point the buttons container at the
	 * play or pause action by reference.
	 */
	private PlayClickListener playClickListener=new PlayClickListener();
	private PauseClickListener pauseClickListener=new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v)
		{
			// Starts the selected track in the preference mode, then records a Play analytics
			// event under a fixed label.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			final String trackName="Podcast21767";
			Analytics.trackEvent("Podcast Episode", "Play", trackName);
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v)
		{
			// pausePlayback ignores the click unless the service is on this playlist and this
			// track.
			pausePlayback();
		}
	}

	//====================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21767_activity_title);
		// The controls layout is inflated into a stub; when the stub id is not found, the lookups
		// below run against whatever layout is present.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated root keep the id it has in episode_controls.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if(inflated == null) controlsStub.setVisibility(View.GONE);
		}
		// Each button is looked up once and registered for the context menu, so a long press opens
		// the play/download menu.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// The lookup is skipped when the index is already known, for example when onCreate runs
		// again on the same instance.
		if(analyticsId==-1) {
			analyticsId= ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast21767");
		}
		// Restores the episode index saved by onSaveInstanceState; it is shown here only if a
		// playlist is already held, otherwise onStart shows it after fetching the playlist.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// With a playlist but no saved index, the TRACK_INDEX extra of the launching intent picks
		// the episode; showTrack acts only when the playlist returns an item for that index.
		if(playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if(intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21767_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}
		AdHelper.loadBanner(this,(LinearLayout) findViewById(R.id.contentAdLayout));
		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyTint take the colour from the theme until the toolbar swatch arrives.
		applyTint(-1);
	}

	public void onStart() {
		super.onStart();
		// Fetches the shared current playlist if none is held yet; an existing trackIndex takes
		// priority over the intent extra.
		if(playlist == null) {
			playlist = Podcast21767_PlaylistManager.getCurrentPlaylist();
		}
		if(playlist != null) {
			int newTrackIndex;
			if(trackIndex != -1) {
				newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			}
			else {
				// Check for track appended as extra data on intent
				final Intent intent = getIntent();
				if(intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		// Refreshed on each start so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, not started, so it lives by the binding until
		// startAndBind starts it for playback. The flag is set first to block a repeat bind.
		// PLAYER_TYPE 2 is the value this screen checks in broadcasts and sets on the service.
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startServiceIntent);
			bindService(startServiceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast21767_cache.dat");
		}
		// Receivers are registered with the local broadcast manager only when not already held;
		// onStop unregisters and nulls them, which keeps registrations paired with each start/stop
		// cycle.
		if (audioServiceReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,filter);
			}
		}
		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,filter);
			}
		}
		// The cache receiver covers download, status-change, already-cached, delete, cancel and
		// error broadcasts from AudioCacheService.
		if(audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver,filter);
			}
		}
		// Syncs the seek bar now; if the audio service is not connected yet, this shows the cached
		// position, and the connection callback calls it again later.
		updateSeekBar();
	}

	public void onResume() {
		super.onResume();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
		// Asks the cache service to persist its state while audioCacheService is still set, before
		// the binding is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);
		// Unbinds whenever a bind was requested, even if the connection never arrived, then clears
		// the reference so no later helper uses the old service.
		if (audioServiceBound || audioServiceStarted) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
			audioService = null;
		}
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver!=null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if(fileDownloaderReceiver!=null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver=null;
		}
		if(audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The views are cleared so helpers look them up again after the next onStart;
		// progressUpdater stops rescheduling once seekBar is null.
		statusView = null;
		seekBar = null;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	//====================================

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu==null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Entries depend on cache and playlist state, so with either missing only the header is
		// shown. The first branch covers items that play without a download: local or asset items,
		// or remote ones already cached.
		if(audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem == null || !audioItem.isRemote() || audioCacheService.isCached(getCurrentUri())) {
				final boolean isPlaying = isPlayingCurrentTrack();
				if (audioService == null) {
					if (!isPlaying || !audioService.isPlaying()) {
						addMenuItem(menu, CMD_PLAY_CURRENT_TRACK, R.string.audio_context_menu_play);
					}
				} else {
					// Play appears unless this exact track is playing, Pause only while it plays,
					// and Stop while it plays or is paused.
					if (!isPlaying || !audioService.isPlaying()) {
						addMenuItem(menu, CMD_PLAY_CURRENT_TRACK, R.string.audio_context_menu_play);
					}
					if (isPlaying && audioService.isPlaying()) {
						addMenuItem(menu, CMD_PAUSE_PLAYBACK, R.string.audio_context_menu_pause);
					}
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CMD_STOP_PLAYBACK, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				// A remote, uncached item gets download entries only when downloads are enabled
				// and the cache state allows a new download; Cancel appears only while it is
				// queued or downloading.
				if(downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, CMD_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CMD_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentUri())){
					addMenuItem(menu, CMD_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentUri();
				boolean canStream = false;
				if(audioCacheService != null) {
					CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
					// Streaming is offered only when the cache reports none of the five listed
					// states; for example NONE, QUEUED or CANCELLED allow it, while DOWNLOADED or
					// STREAMING do not.
					canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED;
				}
				if(canStream) {
					addMenuItem(menu, CMD_STREAM, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack checks audioService for null first, so the service calls
				// that follow run only with a bound service.
				boolean isPlaying = isPlayingCurrentTrack();
				if(isPlaying && audioService.isPlaying()) {
					addMenuItem(menu, CMD_PAUSE_PLAYBACK, R.string.audio_context_menu_pause);
				}
				if(isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CMD_STOP_PLAYBACK, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only once the seek bar has moved past zero.
			if(seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CMD_RESET, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the current episode has a cached copy, in either branch
			// above.
			if(audioCacheService.isCached(getCurrentUri())) {
				addMenuItem(menu, CMD_DELETE_FROM_CACHE, R.string.audio_context_menu_delete);
			}
		}
	}

	//====================================

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the options menu and keeps references to the items whose visibility follows
		// cache and playback state.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu,menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Share is forced into the toolbar when enabled, otherwise removed from the menu entirely.
		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater,menu,true);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// createIntent collects the activities to launch (preferences, share) so one startActivity
		// call at the end handles both; consumed marks the items handled here, and any other item
		// falls through to the base class.
		Intent createIntent = null;
		boolean consumed=false;
		int id = item.getItemId();

		switch(id) {
			case R.id.rewind:
				// Rewind acts only when the service holds this playlist: it seeks to zero, clears
				// the stored position of the playlist's current item, and resets the seek bar only
				// if this screen shows that playing track.
				if(isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem nextItem = playlist.getCurrentItem();
						if(nextItem != null) {
							audioCacheService.setProgress(nextItem.uri, 0);
						}
					}
					if(getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				consumed = true;
				break;
			case R.id.goto_current_track:
				if(playlist != null) {
					// Jumps the screen to the playlist's current item, or shows a toast when no
					// item is current or no playlist is held.
					int currentIndex = playlist.getCurrentIndex();
					if(currentIndex != -1) {
						showTrack(currentIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
			case R.id.download:
				// With a bound cache service the download is requested directly; otherwise a
				// DOWNLOAD intent with AUTOPLAY false starts the service to do it. Delete below
				// follows the same pattern.
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				consumed = true;
				break;
			case R.id.cancel_download:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				consumed = true;
				break;
			case R.id.delete:
				if(audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
					startService(downloadIntent);
				}
				consumed = true;
				break;
			case R.id.preferences:
				createIntent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.share:	{
				// The shared text is the title, a part in parentheses and the URI. Example: title
				// "Ep 5", artist "Ann", album "Show" and no date give "Ep 5 (Ann, Show) <uri>";
				// album only gives "Ep 5 (Show) <uri>"; date only gives "Ep 5 (<formatted date>)
				// <uri>". A date DateParser cannot parse is dropped from the part. Without a
				// playlist the window title is shared instead.
				String title = "";
				String utitle = getTitle().toString();
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						String trackName = audioItem.title;
						String artistName = audioItem.artist;
						String albumName = audioItem.album;
						String relDate = audioItem.date;
						boolean hasArtist = artistName != null && artistName.length() > 0;
						boolean hasAlbum = albumName != null && albumName.length() > 0;
						boolean hasReleaseDate = relDate != null && relDate.length() > 0;
						if(hasArtist || hasAlbum || hasReleaseDate) {
							trackName += " (";
							if(hasArtist) {
								trackName += artistName;
								if(hasAlbum) trackName += ", " + albumName;
								if(hasReleaseDate) {
									Date releaseDate = DateParser.parse(relDate);
									if(releaseDate != null) {
										trackName += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else {
								if(hasAlbum) {
									trackName += albumName;
									if(hasReleaseDate) {
										Date releaseDate = DateParser.parse(relDate);
										if(releaseDate != null) {
											trackName += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
							}
							if(!hasArtist && !hasAlbum && hasReleaseDate) {
								Date releaseDate = DateParser.parse(relDate);
								if(releaseDate != null) {
									trackName += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							trackName += ")";
						}
						trackName += " ";
						trackName += audioItem.uri;
						title = trackName;
					}
				}
				else {
					title = utitle;
				}
				createIntent = new Intent(android.content.Intent.ACTION_SEND);
				createIntent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as a plain-text
				// ACTION_SEND.
				createIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}
			case R.id.stop:
				// Stop is sent as a STOP intent to the service rather than as a direct call, and
				// only when the service holds this playlist.
				if(isPlayingThisPlaylist()) {
					final Intent stopServiceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopServiceIntent);
				}
				consumed = true;
				break;
		}
		if(createIntent != null) {
			startActivity(createIntent);
			consumed = true;
		}
		if(!consumed) return super.onOptionsItemSelected(item);
		else return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is shown only when the service holds this playlist, the playlist has a
		// current item, and that item is not the one on screen.
		if(gotoCurrentTrackItem != null) {
			if(playlist != null && audioService != null) {
				boolean belongsToCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean visible = belongsToCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(visible);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Download is offered for remote, uncached items whose cache state permits it; Cancel is
		// offered while the item is queued or downloading.
		if(downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean allowDownload = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(uri);
			if(downloadItem != null) {
				boolean isVisible = allowDownload && canDownload(uri);
				downloadItem.setVisible(isVisible);
			}
			if(cancelDownloadItem != null) {
				boolean isVisible = allowDownload && isQueuedOrDownloading(uri);
				cancelDownloadItem.setVisible(isVisible);
			}
			if(deleteItem != null) {
				boolean isVisible = allowDownload && audioCacheService.isCached(getCurrentUri());
				deleteItem.setVisible(isVisible);
			}
		}
		else {
			if(downloadItem != null) downloadItem.setVisible(false);
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if(deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context menu item ids; any other id is passed to the base class in onContextItemSelected.
	 */
	private static final int CMD_PLAY_CURRENT_TRACK =	15;
	private static final int CMD_PAUSE_PLAYBACK =		16;
	private static final int CMD_STOP_PLAYBACK =		17;
	private static final int CMD_RESET =				18;
	private static final int CMD_DOWNLOAD_AND_PLAY =	11;
	private static final int CMD_CANCEL_DOWNLOAD =		13;
	private static final int CMD_DOWNLOAD =				12;
	private static final int CMD_STREAM =				14;
	private static final int CMD_DELETE_FROM_CACHE =	19;

	/**
	 * Adds an entry only if no item with that id exists yet, so a command added from two branches
	 * appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int commandId, int labelId) {
		MenuItem item = menu.findItem(commandId);
		if(item == null) item = menu.add(Menu.NONE, commandId, Menu.NONE, labelId);
	}

	public boolean onContextItemSelected(MenuItem selectedItem) {
		// trackPlayed marks the commands that start playback or a download-then-play; these are
		// logged as a Play analytics event after the switch.
		boolean trackPlayed = false;
		int id = selectedItem.getItemId();
		final Intent intent;
		switch(id) {
			case CMD_PLAY_CURRENT_TRACK:
				startPlayback(playMode);
				trackPlayed = true;
				break;
			case CMD_STREAM:
				startPlayback(PlayerType.STREAM);
				trackPlayed = true;
				break;
			case CMD_PAUSE_PLAYBACK:
				if(isPlayingCurrentTrack()) {
					pausePlayback();
				}
				break;
			case CMD_STOP_PLAYBACK:
				// Stop and rewind act when the service holds this playlist, even if it is on
				// another track of it.
				final boolean isPlaying = isPlayingThisPlaylist();
				if(isPlaying) {
					intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case CMD_RESET:
				final boolean playing = isPlayingThisPlaylist();
				if(playing) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem nextItem = playlist.getCurrentItem();
						if(nextItem != null) {
							audioCacheService.setProgress(nextItem.uri, 0);
						}
					}
					if(getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case CMD_DOWNLOAD:
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case CMD_DOWNLOAD_AND_PLAY:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// break leaves the switch, so a missing item skips the analytics event and the
					// method still returns true.
					if(audioItem == null) break;
					// A new request code is taken on each call and used for a PendingIntent that
					// plays this track; it is handed to the cache service together with the
					// autoplay flag.
					final int requestCode = RequestCodes.next();
					final PendingIntent playIntent = Podcast21767.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if(audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentUri(), false, true, playIntent);
					}
					else {
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					trackPlayed = true;
				}
				break;
			case CMD_CANCEL_DOWNLOAD:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;
			case CMD_DELETE_FROM_CACHE:
				if(audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;


			default:
				// Unknown ids, including options items routed here, go to the base class.
				return super.onContextItemSelected(selectedItem);
		}
		if(trackPlayed) {
			getActivityTitleForAnalytics();
			final String trackName = "Podcast21767";
			Analytics.trackEvent("Podcast Episode", "Play", trackName);
		}
		return true;
	}

	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	//	=================================

	public void onNewIntent(final Intent intent) {
		// setIntent makes later getIntent calls, as in onStart, see this intent's TRACK_INDEX. The
		// playlist is replaced only when the manager has one, and the screen changes only when the
		// extra is present.
		if(intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast21767_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				playlist = newPlaylist;
			}
			final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Read back in onCreate to restore the same episode after recreation.
		savedState.putInt("Track", trackIndex);
	}

	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast21767_activity_title); }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this,"material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again after the base class's delayed ad step.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onToolbarSwatchReady(int rgb_toolbar, int optimalTextColor) {
		// -1 means no swatch colour; the controls and header keep their background, but the tint
		// is still applied.
		if(rgb_toolbar != -1) {
			toolbarColor = rgb_toolbar;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(optimalTextColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	//	==================================

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch acts only when the broadcast's FROM_URI equals the episode on screen.
			String action = intent.getAction();
			if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows "x of y" and the bar is determinate:
					// 500 of 1000 bytes leaves it visible at half, 1000 of 1000 hides it. A total
					// of 0 shows only the byte count. toIntChecked turns the long counts into the
					// int values ProgressBar takes.
					if(total > 0) {
						String progressMessage = FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressMessage);
						int progressInt = FormatUtils.toIntChecked(progress);
						int totalInt = FormatUtils.toIntChecked(total);
						if(downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if(downloadProgress != null) {
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progressInt);
							int visibility = progressInt < totalInt ? View.VISIBLE : View.GONE;
							downloadProgress.setVisibility(visibility);
						}
					}
					else {
						String progressMessage = FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressMessage);
					}
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					// A non-empty error message is shown through the error template; otherwise the
					// generic ERROR label is used.
					if(error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Refreshes the menus when one of the two cache files this screen uses has finished
			// loading.
			if("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String curUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if(curUri != null) {
					if(curUri.equals("audio_cache.dat") || curUri.equals("Podcast21767_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// The DOWNLOADED state is stored together with the player's current position
					// when one is known. pos stays -1 when the audio service is unbound or on another track, and then
					// only the status is stored.
					if (uri != null && audioCacheService != null && playlist != null) {
						int pos = -1;
						if(isPlayingCurrentTrack()) {
							pos = audioService.getPosition();
						}
						if(pos != -1) {
							audioCacheService.setStatusProgress(uri, pos, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The "deleted" notice stays for 4.5 seconds. The status is then rebuilt from
					// live state: playing or paused from the service, otherwise the cache state of
					// whatever episode is on screen by then.
					if(handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(audioService != null) {
									if(audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if(audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else {
										if(audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentUri()));
										}
									}
								}
								else {
									if(audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast21767_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if(error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if(filename != null && filename.length() > 0) {
					if(filename.equals(getCurrentUri())) {
						final String strState = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
						if(strState != null) {
							// The extra must hold the exact name of a CacheState constant, since
							// valueOf matches names exactly.
							CacheItem.CacheState newState = CacheItem.CacheState.valueOf(strState);
							setStatusText(newState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				final String sStatus = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				// Applies only when the service uses player type 2, the playlist's current index
				// is trackIndex, and the broadcast item isSameAs that playlist item; any other
				// state change resets the bar, shows play and blinks the time.
				if(playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sStatus);
					final boolean isPlaying = state == AudioService.PlaybackState.Playing;
					updateControlButtons(isPlaying);
					if(state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						String uri = getCurrentUri();
						CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
						// While playing, a cache state other than NONE (for example DOWNLOADED or
						// STREAMING) is shown instead of the plain PLAYING label.
						CacheItem.CacheState newState = resolveCacheState(uri, defaultState);
						setStatusText(newState);
						updateGotoTrackItem();
					}
					else if(state == AudioService.PlaybackState.Paused) {
						// Paused stops the blinker, leaving the elapsed time in whatever
						// visibility phase it last had.
						stopBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if(state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						String uri = getCurrentUri();
						CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
						CacheItem.CacheState newState = resolveCacheState(uri, defaultState);
						setStatusText(newState);
					}
					else if(state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null && audioItem.isRemote()) {
								if(audioCacheService == null || audioCacheService.isCached(audioItem.uri) == false) {
									// Buffering is shown only for remote episodes without a cached
									// copy.
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				else {
					resetProgress();
					updateControlButtons(false);
					startBlinking();
				}
			}
			else if("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				// Position updates for this episode move the bar and the elapsed label and store
				// the position in the cache, so it is still there after leaving the screen.
				if(isCurrentFile(filename)) {
					final int progress = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
					}
					if(audioCacheService != null) {
						audioCacheService.setProgress(filename, progress);
					}
				}
			}
			else if("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//	Nothing to update here
			}
			else if("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track, but only while the service holds this
				// playlist.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if(newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
					showTrack(newTrackIndex);
				}
			}
			else if("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				if(audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays and moves the bar only when the service is on
	 * this playlist and track. It stops rescheduling when playback pauses or stops, or after
	 * onStop clears seekBar; updateSeekBar starts it again.
	 */
	final private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean belongsToCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean updateVisuals = belongsToCurrentPlaylist && audioService.trackIndex == trackIndex;
				if(updateVisuals) {
					int currentProgress = audioService.getPosition();
					// A zero or negative position is shown as 0:00.
					if(currentProgress > 0) {
						seekBar.setProgress(currentProgress);
						setCurrentTime(FormatUtils.formatDurationMillis(currentProgress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache's status for uri unless it is NONE or no cache service is bound, in which
	 * case defaultState is used; for example DOWNLOADED beats PLAYING, while NONE yields PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(uri);
		}
		if(state != CacheItem.CacheState.NONE) {
			return state;
		}
		return defaultState;
	}

	private class ServiceConnectionImp implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder holds only a weak reference to the service; an empty reference returns
			// early and leaves the activity marked unbound.
			audioService = (AudioService) ((WeakBinder) iBinder).reference.get();
			if(audioService == null) return;
			audioServiceBound = true;
			updateSeekBar();
			// Check that playlist that is playing coincides with this service
			if(playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				// Reconciles playlists. An empty service adopts this screen's playlist, and a
				// matching one replaces ours so both share one object. A different one is replaced
				// only when it is not preparing, playing or paused, so an active session elsewhere
				// keeps going.
				if(serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					// Mode 2 is the same value checked by getPlayerType() when adopting a
					// service playlist.
					audioService.playerType=2;
				}
				else if(playlist.isSamePlaylist(serviceList)) {
					playlist=serviceList;
				}
				else {
					if(serviceList.state != AudioService.PlaybackState.Preparing
							&& serviceList.state != AudioService.PlaybackState.Playing
							&& serviceList.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType=2;
					}
				}
				// Menu visibility depends on the service, so the options menu is rebuilt once
				// binding completes.
				supportInvalidateOptionsMenu();
				if(audioService != null) {
					// When the service is paused on this track, the blinker is stopped so the
					// elapsed time stays steady.
					boolean isPaused = playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused;
					if(isPaused) {
						AudioItem playingItem = playlist.getCurrentItem();
						if(playingItem != null && playingItem.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			}
			else {
				// Query service for current playlist object
				Playlist activePlaylist = audioService.getPlaylist();
				if(activePlaylist != null && activePlaylist.size() > 0) {
					// Without a playlist of its own, the screen adopts the service's playlist only
					// for player type 2 and only when that playlist records this activity's class
					// name, exactly or by fragment; it then shows the playing item.
					if(audioService.getPlayerType() == 2) {
						String className2 = getClass().getName();
						if(className2.equals(activePlaylist.className)) {
							playlist = activePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
						else {
							// Check for base name only
							if(className2.contains(activePlaylist.classNameFragment)) {
								playlist = activePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clears the reference so that the helpers treat playback as unbound.
			audioServiceBound = false;
			audioService = null;
		}
	}

	private ServiceConnection audioConnection = new ServiceConnectionImp() {
	};

	private class CacheServiceConnectionImp implements  ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// Points the cache at its shared file, preloads this podcast's file and shows the
			// episode's cache status. The stored position is restored only if the audio service is
			// not already on this track, since the live position comes from the service then.
			audioCacheService = (AudioCacheService) ((WeakBinder) iBinder).reference.get();
			cacheBound = true;
			if(audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast21767_cache.dat");
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						updateStatusFor(item.uri);
						if(audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheService = null;
		}
	}

	private ServiceConnection cacheConnection = new CacheServiceConnectionImp();

	//	=================================

	private Blinker blinker=new Blinker(new Runnable() {
		// Each blinker tick sets the elapsed-time label from statusVisible and then flips it, so
		// ticks alternate between visible and invisible.
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void setStatusText(CacheItem.CacheState newState) {
		if(statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if(statusView != null) {
			if(newState == CacheItem.CacheState.STOPPED || newState == CacheItem.CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(newState.getLabel(this));
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, so the broadcast
	 * filters that require a non-empty, equal URI never match.
	 */
	private String getCurrentUri() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private boolean isDownloading(String uri) {
		boolean result = false;
		if(audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			result = state == CacheItem.CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Allows a new download unless the item is queued, downloading, downloaded or playing; returns
	 * false when no cache service is bound.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if(audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			result = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
		}
		return result;
	}

	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if(audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			result = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
		}
		return result;
	}

	private void updateStatusFor(String uri) {
		if(audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			setStatusText(state);
		}
	}

	/**
	 * True when the playlist's own current index is the one on screen; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Seek bar position in milliseconds, sent as SEEK_TO when playback starts; 0 when the bar is
	 * missing.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else return 0;
	}

	/**
	 * Shows a saved position only when it is above zero; a zero position leaves the bar as it is.
	 */
	private void restoreProgress(String uri) {
		if(audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if(progress > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatDurationMillis(progress));
				}
			}
		}
	}

	/**
	 * -1 takes the colour from the toolbar theme attribute; if the theme gives 0, the previous
	 * tintColor stays. The chosen colour tints the play/pause icons with SRC_IN and colours five
	 * text labels.
	 */
	private void applyTint(int rgb_toolbar_text) {
		if(rgb_toolbar_text != -1) {
			tintColor = rgb_toolbar_text;
		}
		else {
			int tint = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(tint != 0) {
				int colour = ThemeUtils.getToolbarTextColor(this, tint);
				rgb_toolbar_text = colour;
				tintColor = rgb_toolbar_text;
			}
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.status_text);
		if(tv != null) tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null) tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.track_text);
		if(tv != null) tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.date_text);
		if(tv != null) tv.setTextColor(tintColor);
	}

	private void setCurrentTime(final String time) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if(timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if(timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setStatusMessage(final String message) {
		if(statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if(statusView != null) {
			statusView.setText(message);
		}
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets download, cancel and delete visibility from cache state, and invalidates the options
	 * menu only when something changed, so repeated broadcasts don't rebuild it. Cancel here
	 * follows DOWNLOADING alone; without a cache service or playlist all three are hidden.
	 */
	private void updateMenuItems() {
		boolean menuInvalidated = false;
		if(audioCacheService != null && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean allowDownload = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(uri);
			if(downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = allowDownload && canDownload(uri);
				if(visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					menuInvalidated = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = allowDownload && isDownloading(uri);
				if(visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					menuInvalidated = true;
				}
			}
			if(deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = allowDownload && audioCacheService.isCached(getCurrentUri());
				if(visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					menuInvalidated = true;
				}
			}
		}
		else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuInvalidated = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuInvalidated = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuInvalidated = true;
			}
		}
		if(menuInvalidated) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shown only when the service holds this playlist and a track is on screen that is not the
	 * playlist's current item.
	 */
	private void updateGotoTrackItem() {
		if(gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
			if(visible != isVisible) {
				gotoCurrentTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same playlist and same track index in the service; this does not tell whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Puts the bar and the elapsed label back to zero.
	 */
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Switches the screen only if the playlist has an item at newTrackIndex; an index without an
	 * item leaves trackIndex and every view unchanged.
	 */
	private void showTrack(int newTrackIndex) {
		if(playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if(item != null) {
				trackIndex = newTrackIndex;
				String trackTitle = item.title;
				String trackDescription = item.description;
				String trackDate = "";
				// A date that parses is shown relative to now, with minute granularity and
				// abbreviated; one that does not parse is shown as the raw string.
				if(item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date currentDate = new Date();
					if(pubDate != null) {
						trackDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						trackDate = item.date;
					}
				}
				//	Update track title
				TextView tv = (TextView)findViewById(R.id.title_text);
				if(tv != null) {
					tv.setText(trackTitle);
				}
				tv = (TextView)findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null) {
					// Numbering starts at 1: index 0 in a 12-item playlist shows as 1 of 12.
					String trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(tv != null) {
						tv.setText(trackNumber);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(tv != null) tv.setVisibility(View.GONE);
				}
				tv = (TextView)findViewById(R.id.date_text);
				if(trackDate == null || trackDate.length() == 0) {
					if(tv != null) tv.setVisibility(View.GONE);
				}
				else {
					if(tv != null) {
						tv.setText(trackDate);
						tv.setVisibility(View.VISIBLE);
					}
				}
				tv = (TextView)findViewById(R.id.description_text);
				if(tv != null) {
					// A missing description is replaced by the no_description text.
					if(trackDescription == null) {
						trackDescription = getString(R.string.no_description);
					}
					tv.setText(trackDescription);
				}
				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				tv = (TextView)findViewById(R.id.artist_text);
				String artistName = "";
				if(artistName.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(artistName);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				updateStatusFor(item.uri);
				CacheItem.CacheState state = getCacheState(item.uri);
				// The download bar is kept for an episode that is downloading and hidden
				// otherwise.
				if(state != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// item.duration is in seconds while the bar works in milliseconds, so 90 seconds
				// gives a max of 90000; a duration of 0 leaves the previous total in place.
				if(item.duration > 0) {
					String trackDuration = FormatUtils.formatDuration(item.duration);
					setTotalTime(trackDuration);
					if(getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// After the views, the stored position, menus and play controls are refreshed for
				// the new track, and a Show Track analytics event is sent with the episode title.
				restoreProgress(item.uri);
				updateGotoTrackItem();
				updateMenuItems();
				updateControls();
				getActivityTitleForAnalytics();
				String Category = "Podcast" + " (" + ActivityHelper.getActivityTitle(this, analyticsId) + ")";
				String Action = "Show Track";
				String Label = trackTitle;
				Analytics.trackEvent(Category, Action, Label);
			}
		}
	}

	private CacheItem.CacheState getCacheState(String uri) {
		if(audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Mirrors the service's playback state onto this screen in the same way as the STATE_CHANGED
	 * handler; it runs after showTrack switches episodes.
	 */
	private void updateControls() {
		if(audioService != null) {
			boolean isPlaying = audioService.isPlaying();
			updateControlButtons(isPlaying);
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if(state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				String uri = getCurrentUri();
				CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
				CacheItem.CacheState newState = resolveCacheState(uri, defaultState);
				setStatusText(newState);
			}
			else if(state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.CacheState.PAUSED);
			}
			else if(state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				String uri = getCurrentUri();
				CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
				CacheItem.CacheState newState = resolveCacheState(uri, defaultState);
				setStatusText(newState);
			}
			else if(state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null && audioItem.isRemote()) {
						if(audioCacheService == null || audioCacheService.isCached(audioItem.uri) == false) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void updateSeekBar() {
		// The bar is looked up again on each call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean belongsToCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean updateVisuals = belongsToCurrentPlaylist && audioService.trackIndex == trackIndex;
			// With a prepared player on this track, the bar's range and position come from the
			// service in milliseconds, and progressUpdater is scheduled if it is playing;
			// otherwise the position stored in the cache for the episode is shown.
			if(audioService.isPrepared() && updateVisuals) {
				seekBar.setMax(audioService.getDuration());
				int currentProgress = audioService.getPosition();
				if(currentProgress > 0) {
					seekBar.setProgress(currentProgress);
					setCurrentTime(FormatUtils.formatDurationMillis(currentProgress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				if(totalTime > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(totalTime));
				}
				else {
					setTotalTime("0:00");
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem audioItem = null;
				if(playlist != null) audioItem = playlist.getItem(trackIndex);
				if(audioCacheService != null && audioItem != null) {
					int progress = audioCacheService.getProgress(audioItem.uri);
					if(progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track, while
					// the label and the cache's stored position change either way, so a later play
					// starts from the dragged point through SEEK_TO.
					if(fromUser) {
						if(audioService != null) {
							boolean updateVisuals = false;
							// Check playlist match
							if(playlist != null) {
								boolean belongsToCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								updateVisuals = belongsToCurrentPlaylist && audioService.trackIndex == trackIndex;
							}
							if(updateVisuals) audioService.seekTo(progress);
							setCurrentTime(FormatUtils.formatDurationMillis(progress));
							if(audioCacheService != null) {
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			// Pause is shown only while the service plays this very track.
			updateControlButtons(audioService.isPlaying() && updateVisuals);
		}
	}

	/**
	 * Play and pause are swapped by visibility, and a tap on the buttons container runs the action
	 * of whichever button is visible.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isCurrentFile(String filename) {
		return filename != null && (filename.length() > 0 && filename.equals(getCurrentUri()));
	}

	/**
	 * Blinking starts only once the elapsed-time view has been looked up, and the label is made
	 * visible as the blinker starts.
	 */
	private void startBlinking() {
		if(blinker != null && timeCurrentView != null) {
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if(blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Marks the episode PAUSED in the cache before sending the PAUSE intent; it does nothing
	 * unless the service is on this playlist and track.
	 */
	private void pausePlayback() {
		if(audioService != null) {
			if(playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
				if(audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				final Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Requires a valid index; with a bound service it first hands over this playlist as player
	 * type 2 and marks the service active.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType=2;
				audioService.setActive(true);
			}
			// Get our file path from the item ID
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				// Assets and local files play directly from the seek bar position, which is also
				// stored as the episode's progress.
				if(item.isAsset() || item.isLocalFile()) {
					final Intent startServiceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
					if(audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBind(startServiceIntent);
				}
				else if(item.type.isLiveStream()) {
				} else {
					// For a remote item, a cached copy plays locally, stream mode streams the URI,
					// and otherwise a download is requested if the cache state allows it and
					// external storage is available. With no cache service nothing plays and a
					// toast says so.
					if(item.isRemote()) {
						// Prefer local file if it exists
						if(audioCacheService != null) {
							if(audioCacheService.isCached(item.uri)) {
								final Intent startServiceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
								startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								CacheItem.CacheState newState;
								// The label reads STREAMING if the service is already streaming
								// this file, otherwise PLAYING.
								if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() == true) {
									newState = CacheItem.CacheState.STREAMING;
								}
								else {
									newState = CacheItem.CacheState.PLAYING;
								}
								setStatusText(newState);
								startAndBind(startServiceIntent);
							}
							else if(playerType == PlayerType.STREAM){
								final Intent startServiceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
								startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								CacheItem.CacheState newState;
								// Here the label is STREAMING unless the service is already
								// playing this file from local storage.
								if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() == true) {
									newState = CacheItem.CacheState.PLAYING;
								}
								else {
									newState = CacheItem.CacheState.STREAMING;
								}
								setStatusText(newState);
								startAndBind(startServiceIntent);
							}
							else {
								if(canDownload(item.uri)) {
									final String audioItemUrl = item.uri;
									if(audioItemUrl != null && audioItemUrl.length() > 0) {
										if(NetworkPolicy.isExternalStorageAvailable()) {
											audioCacheService.setProgress(item.uri, getSeekPosition());
											// true is passed here, matching how the DOWNLOAD
											// intent's AUTOPLAY extra is used elsewhere; a false
											// return shows a toast that the download could not
											// start.
											if(audioCacheService.download(audioItemUrl, true) == false) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}

									}
								}
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * startService keeps the audio service running beyond the binding; the bind happens only once,
	 * and an existing binding just refreshes the seek bar.
	 */
	private void startAndBind(Intent startServiceIntent) {
		startService(startServiceIntent);
		if (!audioServiceBound) {
			audioServiceStarted = true;
			bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
}
