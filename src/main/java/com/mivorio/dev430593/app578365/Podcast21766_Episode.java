/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. The screen binds to two services, AudioService for
 * playback and AudioCacheService for downloaded files and saved positions, and listens to local
 * broadcasts from them and from FileDownloader to keep the seek bar, play/pause buttons, status
 * text and menus current. Binding, receiver registration and lookup of the playlist from
 * Podcast21766_PlaylistManager happen in onStart, and onStop undoes all of them. Most actions are
 * guarded against either service being unbound: a bound service is called directly, otherwise an
 * action intent is sent with startService. The displayed episode is identified by trackIndex, and
 * its URI, returned by getCurrentFile, is the key used to match cache entries and broadcasts.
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

public class Podcast21766_Episode extends MivorioActivity {

	private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

	// Item ids for context menu items
	private static final int MENUITEM_PLAY = 15;
	/**
	 * These ids are used only for entries added with menu.add in onCreateContextMenu and matched
	 * in onContextItemSelected. Each value is distinct, which lets addMenuItemIfAbsent use
	 * findItem to keep one entry per action.
	 */
	private static final int MENUITEM_STREAM = 14;
	private static final int MENUITEM_PAUSE = 16;
	private static final int MENUITEM_STOP = 17;
	private static final int MENUITEM_REWIND = 18;
	private static final int MENUITEM_DOWNLOAD = 12;
	private static final int MENUITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENUITEM_DELETE_DOWNLOADED = 19;

	/**
	 * Static, so it is shared by every instance. While false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items, and onCreateContextMenu leaves out the download entries.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Set in onCreate from ActivityHelper.findActivityIndex, with -1 meaning not looked up yet.
	 * showTrack passes it to ActivityHelper.getActivityTitle to build the analytics category.
	 */
	int analyticsId = -1;
	/**
	 * Playlist position of the episode on screen, or -1 while none is shown. showTrack sets it
	 * only after playlist.getItem returns an item, and onCreate restores it from the "Track"
	 * bundle key written by onSaveInstanceState.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item, so onOptionsItemSelected never
	 * receives R.id.share.
	 */
	private boolean shareEnabled = false;
	/**
	 * This is the mode the play button and the Play context entry pass to playTrack. onStart
	 * overwrites it from PodcastPreferences, so STREAM only applies until the first start.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * These views start null and the helpers fill them lazily with findViewById. onStop clears
	 * seekBar and statusText, so the next start looks them up again.
	 */
	private SeekBar seekBar;
	/**
	 * Holds the time_current text view. setCurrentTime writes to it, and the blinker hides and
	 * shows it while playback is paused.
	 */
	private TextView blinkText;
	private TextView statusText;
	private TextView timeTotal;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * The blinker runnable flips this each time it runs, so successive runs alternate the
	 * current-time text between visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity on the main thread. It posts the delayed status reset that follows
	 * a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the control icons and labels. applyToolbarColor replaces it with an explicit
	 * toolbar colour or with the theme's toolbar text colour.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * serviceBinding is set as soon as bindService is requested, and serviceBound only once
	 * onServiceConnected has a live service. onStart skips binding while either is set, and onStop
	 * unbinds when either is set, so a bind still in progress is released too.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * cacheStarted marks that the cache service was started and a bind was requested, and
	 * cacheBound that the connection arrived. They pair the same way as the audio flags.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private int swatchColor;

	/**
	 * Only the service connections assign these, and disconnect or onStop clears them. Methods
	 * here check them for null because menu taps and broadcasts can arrive before binding
	 * completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcast;
	private Playlist playlist;

	// Menu items
	private MenuItem goToTrackItem;
	/**
	 * Saved in onCreateOptionsMenu so updateMenuItems and updateGoToItem can change visibility
	 * later without a Menu argument. They stay null until the menu is first built, so callers
	 * check them for null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * One instance of each listener, so updatePlayPauseButtons can swap buttonsView's click action
	 * between play and pause by reference.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean isParentReachable() {
		// Check whether parent activity can be reached when Up button pressed
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return true; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast21766_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		// First inflate the common items
		MenuInflater inflater = getMenuInflater();
		// The inflated resource supplies the item ids handled in onOptionsItemSelected. findItem
		// returns null for any id the resource lacks, and the later null checks allow for that.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Cache menu items to allow enabling/disabling
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled, the share item is forced into the action bar with an icon set at
		// runtime. Otherwise it is removed from the menu.
		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Also set the icon at runtime
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Call the super implementation with the processed
		// Menu object so it may be merged
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the share and preferences cases leave intent set and break out to startActivity at
		// the end. Every other case returns on its own.
		Intent intent = null;
		// Handle item selection
		switch (item.getItemId()) {
		// Jumps the display to the playlist's current index. For example, if the service is on
		// index 3 while index 1 is shown, showTrack(3) redraws the screen for that episode. An
		// index of -1 means nothing is current and is reported with a toast.
		case R.id.goto_current_track:
			if(playlist != null) {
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
			return true;
		case R.id.download:
			// A bound cache service is called directly. Otherwise the DOWNLOAD action goes out
			// through startService with AUTOPLAY false, which also starts the service if it is not
			// running. getCurrentFile returns an empty string when no episode is shown.
			if(cacheService != null) {
				String fromUri = getCurrentFile();
				cacheService.download(fromUri, false);
			}
			else {
				String fromUri = getCurrentFile();
				intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);

				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if(cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if(cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			}
			else {
				// Service not bound; ask it to delete the file
				String fromUri = getCurrentFile();
				intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", fromUri);
				startService(intent);
			}
			return true;
		// Acts only while the service holds this playlist. The saved position is cleared for the
		// playlist's current item, which can differ from the displayed one. The seek bar is reset
		// only when the service is on the displayed track.
		case R.id.rewind:
			if(isServicePlayingPlaylist()) {
				audioService.seekTo(0);

				// Reset saved position in cache
				if(cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}

				SeekBar sb = getSeekBar();
				if(sb != null && isCurrentPlaying()) {
					sb.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Stop is requested with a STOP action intent, not a direct method call, and only while
		// the service holds this playlist.
		case R.id.stop:
			if(isServicePlayingPlaylist()) {
				intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.share:
			// Get share string for current track

			String shareString = "";
			// Starts from the activity title. When the playlist has an item at trackIndex, the
			// text becomes the item title, then any author, album and publication date in
			// parentheses, then a space and the item URI. For example, title "Ep 5" with only
			// album "Show" gives "Ep 5 (Show) " followed by the URI.
			String title = getTitle().toString();

			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null) {
					title = audioItem.title;
					String author = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.date;

					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasPubDate = pubDate != null && pubDate.length() > 0;

					// Only the parts that are present are joined. The first one goes in without a
					// prefix and later ones get ", ", so no leading comma appears. A date that
					// DateParser cannot parse is left out, and the parentheses stay.
					if(hasAuthor || hasAlbum || hasPubDate) {
						title += " (";
						if(hasAuthor) {
							title += author;
							if(hasAlbum) {
								title += ", " + album;
							}
							if(hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if(date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if(hasAlbum) {
							title += album;
							if(hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if(date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if(hasPubDate) {
							Date date = DateParser.parse(pubDate);
							if(date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						title += ")";
					}
					shareString = title + " ";
					shareString += audioItem.uri;
				}
				// If a playlist exists but has no item at trackIndex, shareString is still empty
				// at this point, so the shared text wraps an empty title.
				title = shareString;
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The final text is the listening_to string resource with title as its argument, sent
			// as a text/plain ACTION_SEND.
			String shareBody = getString(R.string.listening_to, title);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Disable 'Go to current track' item if no current track exists
		if(goToTrackItem != null) {
			// Go-to-track shows only when three things hold: the service holds this same playlist,
			// the playlist has a current index, and that index differs from the one on screen. The
			// item is pointless for the episode already displayed.
			if(playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isPlaying && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				goToTrackItem.setVisible(false);
			}
		}

		// All three download items stay hidden unless downloads are enabled, the cache service is
		// bound and a playlist exists. For a remote item not yet cached, Download shows when
		// canDownload allows it, and Cancel shows while the state is QUEUED or DOWNLOADING.
		if(downloadsEnabled && cacheService != null && playlist != null) {

			// Set download, delete visibility based on what files are in the cache

			String currentItemUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isWebItem = item != null && item.isRemote();
			boolean isWebAndNotDone = isWebItem && !cacheService.isCached(currentItemUri);

			if(downloadItem != null) {
				downloadItem.setVisible(isWebAndNotDone && canDownload(currentItemUri));
			}

			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isWebAndNotDone && isQueuedOrDownloading(currentItemUri));
			}

			if(deleteItem != null) {
				deleteItem.setVisible(isWebAndNotDone && cacheService.isCached(getCurrentFile()));
			}
		}
		else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Back clicked
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// With a null menu the method returns before setting the header, so nothing is added.
		if(menu == null) {
			return;
		}

		// Set up context menu for audio item
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries are added only when both the cache service and the playlist are present. Without
		// them the menu shows just its header.
		if(cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean isWebItem = item != null && item.isRemote();

			// Local items and cached remote items can play directly, so they get Play, Pause and
			// Stop entries. When audioService is null, isCurrentPlaying returns false, so the
			// first condition short-circuits and Play is added without calling the service.
			if(!isWebItem || cacheService.isCached(getCurrentFile())) {
				if(audioService == null) {
					if(!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
					}
				}
				else {
					if(!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
					}
					if(isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				// A remote item that is not cached gets Download and Play and Download when
				// downloadable, and Cancel while queued or downloading. Stream is added unless the
				// cache state already shows streaming, downloading, downloaded, playing or paused.
				// The Pause and Stop checks rely on isCurrentPlaying, which is true only with a
				// bound service.
				if(downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItemIfAbsent(menu, MENUITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentFile())) {
					addMenuItemIfAbsent(menu, MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState status = getCacheState(getCurrentFile());
				boolean canStream = cacheService != null
						&& status != CacheItem.CacheState.STREAMING
						&& status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED
						&& status != CacheItem.CacheState.PLAYING
						&& status != CacheItem.CacheState.PAUSED;
				if(canStream) {
					addMenuItemIfAbsent(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
				}
				if(isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears once the seek bar is past zero, and Delete whenever the cache holds
			// the file, whichever branch ran above.
			SeekBar sb = seekBar;
			if(sb != null && sb.getProgress() > 0) {
				addMenuItemIfAbsent(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
			}
			if(cacheService.isCached(getCurrentFile())) {
				addMenuItemIfAbsent(menu, MENUITEM_DELETE_DOWNLOADED, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the item only when findItem finds no item with this id, for example when
	 * super.onCreateContextMenu already added one. All entries use group 0 and order 0, so they
	 * appear in the order they were added.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int textResId) {
		// Add menu item unless the menu already has an item with this id
		MenuItem item = menu.findItem(itemId);
		if(item == null) {
			menu.add(0, itemId, 0, textResId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
		// A play PendingIntent for this playlist and track, from
		// Podcast21766.createPlayPendingIntent, is handed over with the download so playback can
		// follow it. Android treats otherwise-equal PendingIntents with different request codes as
		// separate entries.
		case MENUITEM_DOWNLOAD_AND_PLAY:
			if(playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem != null) {
					// Get file url and schedule for download, then play

					// Get pending intent for broadcast
					String message = currentItem.title;
					int requestCode = RequestCodes.next();
					PendingIntent broadcast = Podcast21766.createPlayPendingIntent(
							this, playlist, trackIndex, message, requestCode);

					// With no bound cache service, the same request goes out as a DOWNLOAD intent
					// with AUTOPLAY true and the PendingIntent in AUTOPLAY_INTENT.
					if(cacheService != null) {
						cacheService.downloadFile(getCurrentFile(), false, true, broadcast);
					}
					else {
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", broadcast);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast21766");
				}
			}
			return true;
		case MENUITEM_DOWNLOAD:
			if(cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			}
			else {
				intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case MENUITEM_STREAM:
			// Stream always passes PlayerType.STREAM. Play passes playMode instead, so for a
			// remote item that is not cached, a preference other than STREAM leads playTrack to
			// start a download.
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21766");
			return true;
		case MENUITEM_PLAY:
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21766");
			return true;
		case MENUITEM_PAUSE:
			if(isCurrentPlaying()) {
				pausePlayback();
			}
			return true;
		case MENUITEM_STOP:
			if(isServicePlayingPlaylist()) {
				intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case MENUITEM_REWIND:
			if(isServicePlayingPlaylist()) {
				audioService.seekTo(0);

				// Reset saved position in cache
				if(cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}

				SeekBar sb = getSeekBar();
				if(sb != null && isCurrentPlaying()) {
					sb.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case MENUITEM_CANCEL_DOWNLOAD:
			if(cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case MENUITEM_DELETE_DOWNLOADED:
			if(cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			}
			else {
				// Service not bound; ask it to delete the file
				intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Runs from the seek bar's message queue. It moves the bar only when the service plays this
	 * playlist at the displayed index, and it reschedules itself 1000 ms later only while the
	 * service reports playing. Once playback pauses or stops the chain ends until updateSeekBar
	 * posts it again.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
	    public void run() {
			SeekBar sb = seekBar;
			if(sb != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Check that current track matches
				boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex;
				if(isPlaying) {
					int currentPos = audioService.getPosition();
					// Positions are in milliseconds. For example, 65000 becomes both the bar
					// progress and the text from formatDurationMillis, matching the millisecond
					// maximum that updateSeekBar takes from the service. Zero or less shows 0:00.
					if(currentPos > 0) {
						sb.setProgress(currentPos);
						setCurrentTime(FormatUtils.formatDurationMillis(currentPos));
					}
					else {
						sb.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if(audioService.isPlaying()) {
					// Update again after each second
					sb.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop, so it only
	 * handles playback broadcasts while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				// The check below applies a state only when three things hold: the player type is
				// 2, the playlist's current index is the displayed track, and the broadcast item
				// matches that current item. Any other source drops the controls back to a stopped
				// look.
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

				// Check that current track matches, in case broadcaster is sending items
				// from a different playlist
				if(playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant, because
					// valueOf throws for any other string.
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

					// Playing refreshes the seek bar, which restarts the one-second updater, and
					// shows the cache state, falling back to PLAYING when the cache reports NONE.
					// Paused starts the blinking time, and Stopped zeroes the bar.
					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
						showCacheState(cacheState);
					}
					else if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
						startBlinking();
						CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
						showCacheState(cacheState);
					}
					else if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
						showCacheState(cacheState);
					}
					else if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
						// While preparing, Buffering is shown only for a remote item that the
						// cache does not hold, or when no cache service is bound.
						stopBlinking();
						if(playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if(item != null && item.isRemote()) {
								boolean canStream = cacheService == null || !cacheService.isCached(item.uri);
								if(canStream) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGoToItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				// Position updates are matched by file URI, not by index. The position is shown
				// and also stored in the cache, so restoreProgress and updateSeekBar can show it
				// later.
				if(isCurrentFile(filename)) {
					int currentPos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					SeekBar sb = getSeekBar();
					if(sb != null) {
						sb.setProgress(currentPos);
						setCurrentTime(FormatUtils.formatDurationMillis(currentPos));
					}
					if(cacheService != null) {
						cacheService.setProgress(filename, currentPos);
					}
				}
			}
			else if("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown here
			}
			else if("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// Update display
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				// The display follows the service to its new track only while the service holds
				// this playlist. An index equal to the one shown is skipped, and showTrack does
				// nothing when the playlist has no item at the index.
				if(newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
					showTrack(newTrackIndex);
				}
			}
			else if("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				// Show error status
				if(audioService != null) {
					CacheItem.CacheState status = CacheItem.CacheState.ERROR;
					showCacheState(status);
				}
			}
		}
	}

	/**
	 * Handles raw download progress. Each action applies only when FROM_URI equals the displayed
	 * file. The non-empty check keeps an empty URI from matching the empty string getCurrentFile
	 * returns when nothing is shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);

					// ProgressBar takes int values, so the long byte counts are scaled to KB
					// first. For example, 5242880 of 10485760 bytes gives 5120 of 10240, and the
					// bar stays visible. When progress reaches the total it hides.
					if(totalBytes > 0) {
						String statusText = FormatUtils.formatByteProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(statusText);

						int progressKB = FormatUtils.toIntChecked(progressBytes / 1024);
						int totalKB = FormatUtils.toIntChecked(totalBytes / 1024);

						ProgressBar pb = downloadProgress;
						if(pb == null) {
							pb = (ProgressBar)findViewById(R.id.download_progress);
							downloadProgress = pb;
						}
						if(pb != null) {
							pb.setMax(totalKB);
							pb.setProgress(progressKB);
							pb.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// With no known total, only the byte count so far is shown, and the
						// progress bar is left as it was.
						String statusText = FormatUtils.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize));
						setStatusText(statusText);
					}

					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					// Update status
					showCacheState(CacheItem.CacheState.CANCELLED);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");

					// An empty or missing message falls back to the generic ERROR label from
					// showCacheState. A message is shown through the error_message resource.
					if(errorMessage == null || errorMessage.length() == 0) {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					else {
						setStatusText(context.getString(R.string.error_message, errorMessage));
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
			// A LOADED broadcast for either cache file that cacheConnection switches to or
			// preloads refreshes the menu. Other file names are ignored.
			if("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				// Update menus
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if(filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast21766_cache.dat"))) {

					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Update menu, check for current file
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Update menus/status, hide progress
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheState(CacheItem.CacheState.DOWNLOADED);

					// The playback position is saved with the DOWNLOADED state when the service
					// plays this track; isCurrentPlaying also guarantees audioService is non-null.
					// Otherwise -1 marks no position, and only the state is set.
					if(fromUri != null && cacheService != null && playlist != null) {
						// Save position along with the new state
						int seekPos = isCurrentPlaying() ? audioService.getPosition() : -1;
						if(seekPos != -1) {
							cacheService.setStatusProgress(fromUri, seekPos, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				// Show deleted status, then restore the regular status
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Deleted shows at once, and a task 4500 ms later replaces it. It shows
					// Playing or Paused if the service reports so, otherwise the state the cache
					// holds for the file. The task calls getCurrentFile when it runs, so it
					// reflects whichever episode is shown then.
					setStatusText(context.getString(R.string.status_deleted));
					if(handler != null) {
						// Clear message after 4.5 seconds
						Runnable task = new Runnable() {
							@Override
							public void run() {

								// Next, determine which status text should show
								if(audioService != null) {
									if(audioService.isPlaying()) {
										// Currently playing
										showCacheState(CacheItem.CacheState.PLAYING);
									}
									else if(audioService.isPaused()) {
										// Currently paused
										showCacheState(CacheItem.CacheState.PAUSED);
									}
									else if(cacheService != null) {
										// Just show current cache state for file
										showCacheState(cacheService.getStatus(getCurrentFile()));
									}
								}
								else if(cacheService != null) {
									// Just show current cache state for file
									showCacheState(cacheService.getStatus(getCurrentFile()));
								}

								updateMenuItems();
							}
						};
						handler.postDelayed(task, 4500);
					}

					// Show toast as well
					Toast.makeText(Podcast21766_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
					if(statusString != null) {
						// The STATUS extra must be the exact name of a CacheState constant,
						// because valueOf throws for any other string. A missing extra is skipped.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						showCacheState(status);

						updateMenuItems();
					}
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance is taken from the binder's reference. If that yields null,
			// serviceBound stays false and nothing else runs.
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			if(audioService == null) {
				return;
			}
			serviceBound = true;
			updateSeekBar();

			// Check for pending playlist
			if(playlist != null) {
				// Three cases reconcile the playlists. An empty service playlist takes this one.
				// An equal one replaces the local reference, so both use the service's instance. A
				// different one is replaced only when its state is not Preparing, Playing or
				// Paused, so active playback continues.
				Playlist currentList = audioService.getPlaylist();
				if(currentList == null || currentList.size() == 0) {
					// Service playlist is empty, hand it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if(playlist.isSamePlaylist(currentList)) {
					// Playlist matches this one
					playlist = currentList;
				}
				else {
					// Playlist doesn't match this one, only replace it while the service is idle
					boolean isActive = currentList.state == AudioService.PlaybackState.Preparing
							|| currentList.state == AudioService.PlaybackState.Playing
							|| currentList.state == AudioService.PlaybackState.Paused;
					if(!isActive) {
						// Just replace playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Update menu
				supportInvalidateOptionsMenu();

				// Check for a paused track
				if(audioService != null && playlist.getCurrentIndex() == trackIndex) {
					// If the displayed track is the service's paused current item, the time text
					// starts blinking, as it would after a Paused broadcast.
					boolean isPaused = audioService.playbackState == AudioService.PlaybackState.Paused;
					if(isPaused) {
						boolean isPlayingCurrentItem = false;
						AudioItem item = playlist.getCurrentItem();
						if(item != null) {
							isPlayingCurrentItem = item.isSameAs(audioService.getCurrentItem());
							if(isPlayingCurrentItem) {
								startBlinking();
							}
						}
					}
				}
			}
			else {
				// Check for current track info to display
				Playlist currentList = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist when three
				// things hold: it is non-empty, the player type is 2, and its className equals
				// this class or its classNameFragment is contained in the class name. It then
				// shows that playlist's current index.
				if(currentList != null && currentList.size() > 0 && audioService.getPlayerType() == 2) {
					String className = Podcast21766_Episode.this.getClass().getName();
					if(className.equals(currentList.className) || className.contains(currentList.classNameFragment)) {
						playlist = currentList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even if the reference is null, and the rest runs only with a live
			// service. switchFile and preloadFile load the two cache files whose LOADED broadcasts
			// the cache receiver listens for.
			cacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheBound = true;

			if(cacheService != null) {
				// Load cache, in case it wasn't already loaded
				cacheService.switchFile("audio_cache.dat");
				cacheService.preloadFile("Podcast21766_cache.dat");

				if(playlist != null) {
					// Update status text from the cache state
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						updateCacheState(item.uri);

						// Restore seek position unless the service is playing this track
						boolean serviceActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						// The saved position is restored only when the service is not on this
						// track. Otherwise updateSeekBar shows the service's live position
						// instead.
						if(!serviceActive) {
							// Set seek position to item's saved position
							restoreProgress(item.uri);
						}
					}

					// Update menu items
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
	public void onStop() {
		// requestSave runs before unbinding, while cacheService may still be set. Unbinding alone
		// does not stop a service that was also started with startService, so a running download
		// or playback can continue.
		super.onStop();

		// Save cache
		AudioCacheService.requestSave(Podcast21766_Episode.this, cacheService);

		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if(cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		// Receivers are unregistered here and recreated in onStart, so broadcasts never reach a
		// stopped screen.
		if(audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(fileDownloaderReceiver != null) {
			localBroadcast.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheReceiver != null) {
			localBroadcast.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again through getSeekBar
		// and setStatusText.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Attached to the play button, and to buttonsView while playback is not running, as chosen by
	 * updatePlayPauseButtons.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View arg0) {
			playTrack(playMode);

    		getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast21766");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// If no playlist is held, it comes from Podcast21766_PlaylistManager. The track shown is
		// the kept trackIndex, or else the TRACK_INDEX extra of the launching intent.
		if(playlist == null) {
			playlist = Podcast21766_PlaylistManager.getCurrentPlaylist();
		}
		if(playlist != null) {
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if(intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// Check playback type and bind services
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is bound with the START action and player type 2. serviceBinding
		// blocks a second bind until onStop clears it.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// If it is already bound, only the two cache files are reloaded.
		if(!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound && cacheService != null) {
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast21766_cache.dat");
		}

		// Each receiver is created once per start. localBroadcast must already be set, and
		// onCreate sets it before any onStart.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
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
				localBroadcast.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if(audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null) {
				localBroadcast.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// onStop cleared audioService and the connection callback has not run yet, so this call
		// typically only caches the seek bar. onServiceConnected calls it again with a live
		// service.
		updateSeekBar();
	}

	@Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Set first, because onStart, which always follows onCreate, registers all three receivers
    	// through it.
    	localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21766_activity_title);

		// The episode controls layout is inflated into the music_controls stub. Passing View.NO_ID
		// as the inflated id lets the inflated root keep the id from its own layout.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if(inflated == null){
				// Hide the stub if nothing was inflated
				musicControls.setVisibility(View.GONE);
			}
		}

		// The play button, pause button and buttons view all open the context menu that
		// onCreateContextMenu builds. The buttons view also gets its click listener later from
		// updatePlayPauseButtons.
		if(playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
	    	playButton.setOnClickListener(playClickListener);
	    	registerForContextMenu(playButton);
	    }

		if(pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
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

		if(analyticsId == -1) {
			analyticsId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast21766");
		}

        // Restore the displayed track
        if(savedInstanceState != null) {
            // On recreation the track index comes from the bundle. The playlist field is still
            // null on a new instance, so onStart shows the restored index once it fetches the
            // playlist.
            trackIndex = savedInstanceState.getInt("Track");

            if(playlist != null && trackIndex != -1) {
            	showTrack(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1) {
			// Get index extra
			Intent intent = getIntent();
			if(intent != null) {
				int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
    			playlist = Podcast21766_PlaylistManager.getCurrentPlaylist();
				showTrack(currentTrack);
			}
        }

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Passing -1 asks applyToolbarColor to take the tint from the theme.
        applyToolbarColor(-1);
    }

    /**
     * An explicit colour is used as is. For -1, the toolbar_theme attribute is resolved, and a
     * non-zero result supplies that theme's toolbar text colour; otherwise iconColor keeps its
     * previous value. The tint then goes to the play and pause icons with SRC_IN, which keeps only
     * the icon shape, and to the time, status, track and date texts.
     */
    private void applyToolbarColor(int toolbarColor) {
		if(toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
				iconColor = toolbarColor;
			}
		}
		else {
			iconColor = toolbarColor;
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
    		play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
    	ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
    		pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

    	TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(iconColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null) {
			statusText.setTextColor(iconColor);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(iconColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null) {
			trackText.setTextColor(iconColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if(dateText != null) {
			dateText.setTextColor(iconColor);
		}
    }

	@Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {

		// A swatch of -1 means none was found, so only the tint is reapplied. toolbarColor is
		// passed on unchanged, so -1 there also falls back to the theme.
		if(swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout controlsBase = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsBase != null) {
				controlsBase.setBackgroundColor(this.swatchColor);
			}
			LinearLayout headerBase = (LinearLayout)findViewById(R.id.episode_header);
			if(headerBase != null) {
				headerBase.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColor(toolbarColor);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as onStart's, see this intent. The playlist
		// is replaced only when the manager has one, and then the new TRACK_INDEX extra, if
		// present, is shown.
		if(intent != null) {
			// Get last Intent and store it
			setIntent(intent);

			// Check if a new playlist has been launched
			Playlist newPlaylist = Podcast21766_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				// Store last playlist
				playlist = newPlaylist;
			}

			// Check extras for a track index
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Starts the service so it keeps running independently of this binding. It binds if no
     * connection exists yet; otherwise it refreshes the seek bar against the already bound
     * service.
     */
    private void startAudioService(Intent intent) {
    	startService(intent);
		// Already bound?
		if(!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

    /**
     * Only a positive saved position moves the bar. A saved 0 leaves whatever the bar showed
     * before.
     */
    private void restoreProgress(String fromUri) {
    	if(cacheService != null) {
			int seekPos = cacheService.getProgress(fromUri);
			if(seekPos > 0) {
				SeekBar sb = getSeekBar();
				if(sb != null) {
					sb.setProgress(seekPos);
					setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
				}
			}
    	}
	}

    /**
     * Acts only when the service holds this playlist and is on the displayed index. The cache
     * entry is marked PAUSED first, then the PAUSE action is sent.
     */
    private void pausePlayback() {
		if(isServicePlayingPlaylist() && audioService.trackIndex == trackIndex) {
			if(cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private boolean isCurrentFile(String file) {
		// The non-empty check keeps an empty name from matching the empty string getCurrentFile
		// returns when nothing is shown.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Returns the displayed item's URI. It returns an empty string, never null, when there is no
	 * playlist or no item at trackIndex, so callers can compare with equals safely.
	 */
	private String getCurrentFile() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Requires both the same playlist and the displayed index. isServicePlayingPlaylist below
	 * checks only the playlist.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String uri) {
		if(cacheService == null) {
			return false;
		}

		CacheItem.CacheState status = cacheService.getStatus(uri);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String uri) {
		if(cacheService == null) {
			return false;
		}

		CacheItem.CacheState status = cacheService.getStatus(uri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Without a cache service the answer is false. Otherwise any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING allows a download, so for example ERROR or CANCELLED allow a retry.
	 */
	private boolean canDownload(String uri) {
		if(cacheService == null) {
			return false;
		}
		CacheItem.CacheState status = cacheService.getStatus(uri);
		return status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Exactly one of the two buttons is visible at a time. Taps on buttonsView follow the same
	 * state: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isServicePlaying) {
    	// Show appropriate buttons
        if(playButton == null ) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }

		if(buttonsView != null) {
			buttonsView.setOnClickListener(isServicePlaying ? pauseClickListener : playClickListener);
		}
		if(playButton != null) {
			playButton.setVisibility(isServicePlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isServicePlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String text) {
		// Like the other text setters, this caches the view on first lookup and skips silently if
		// the layout lacks it.
		TextView tv = timeTotal;
		if(tv == null) {
			tv = (TextView)findViewById(R.id.time_total);
			timeTotal = tv;
		}
		if(tv != null) {
			tv.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		TextView tv = blinkText;
		if(tv == null) {
			tv = (TextView)findViewById(R.id.time_current);
			blinkText = tv;
		}
		if(tv != null) {
			tv.setText(text);
		}
	}

	private void setStatusText(String text) {
		TextView tv = statusText;
		if(tv == null) {
			tv = (TextView)findViewById(R.id.status_text);
			statusText = tv;
		}
		if(tv != null) {
			tv.setText(text);
		}
	}

	private CacheItem.CacheState getCacheState(String fileUrl) {
		// With no cache service, NONE is returned so callers can compare states without null
		// checks.
		if(cacheService != null) {
			return cacheService.getStatus(fileUrl);
		}
		return CacheItem.CacheState.NONE;
	}

	private void updateCacheState(String fileUrl) {
		if(cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(fileUrl);
			showCacheState(state);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label from
	 * getLabel.
	 */
	private void showCacheState(CacheItem.CacheState state) {
       	if(statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if(statusText != null) {
    		if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
    			statusText.setText("");
    		}
    		else {
    			statusText.setText(state.getLabel(this));
    		}
		}
	}

	/**
	 * Falls back to defaultState when the cache has no entry. For example, a file the cache
	 * reports as NONE while the service plays shows PLAYING instead of an empty label.
	 */
	private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = cacheService != null
				? cacheService.getStatus(fileUrl)
				: CacheItem.CacheState.NONE;
		if(state == CacheItem.CacheState.NONE) {
			state = defaultState;
		}
		return state;
	}

	/**
	 * Works out each download item's visibility like onPrepareOptionsMenu, except that Cancel here
	 * shows only for DOWNLOADING. The menu is invalidated only if some visibility actually
	 * changed, to avoid rebuilding it on every progress broadcast.
	 */
	private void updateMenuItems() {
		boolean refresh = false;
		if(cacheService != null && playlist != null) {

			// Set download, delete visibility based on what files are in the cache

			String currentItemUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isWebItem = item != null && item.isRemote();
			boolean isWebAndNotDone = isWebItem && !cacheService.isCached(currentItemUri);

			if(downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean setVisible = isWebAndNotDone && canDownload(currentItemUri);
				if(isVisible != setVisible) {
					downloadItem.setVisible(setVisible);
					refresh = true;
				}
			}

			if(cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean setVisible = isWebAndNotDone && isDownloading(currentItemUri);
				if(isVisible != setVisible) {
					cancelDownloadItem.setVisible(setVisible);
					refresh = true;
				}
			}

			if(deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean setVisible = isWebAndNotDone && cacheService.isCached(getCurrentFile());
				if(isVisible != setVisible) {
					deleteItem.setVisible(setVisible);
					refresh = true;
				}
			}
		}
		else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}
		}

		if(refresh) {
			supportInvalidateOptionsMenu();
		}
	}

	private void updateGoToItem() {
		if(goToTrackItem != null) {
			boolean isVisible = goToTrackItem.isVisible();
			// The item shows when the service holds this playlist and its current index differs
			// from the displayed track. The menu is invalidated only when visibility actually
			// changes.
			boolean setVisible = audioService != null && trackIndex != -1
					&& isServicePlayingPlaylist() && !isCurrentTrack();

			if(isVisible != setVisible) {
				goToTrackItem.setVisible(setVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Redraws the whole screen for the playlist item at newTrack, and does nothing if that item
	 * does not exist. trackIndex is updated first, because the later helpers (getCurrentFile,
	 * updateMenuItems, updateGoToItem, syncWithService) all read it.
	 */
	private void showTrack(int newTrack) {
		if(playlist != null) {
			AudioItem track = playlist.getItem(newTrack);
			if(track != null) {

				// Update track
				trackIndex = newTrack;

				String title = track.title;
				String summary = track.description;

				String pubDateDisplay = "";
				String authorHeading = "";

				if(track.date != null && track.date.length() > 0) {
					// A parseable date is shown relative to now with abbreviated units and months.
					// An unparseable one is shown as the raw string, and an empty one hides the
					// date view.
					Date date = DateParser.parse(track.date);
					Date currentDate = new Date();
					if(date != null) {
						pubDateDisplay = DateUtils.getRelativeTimeSpanString(
								date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						pubDateDisplay = track.date;
					}
				}

				// Show metadata
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);

				// Check for indexing
				if(trackIndex != -1 && playlist != null) {
					int numTracks = playlist.size();
					// The label receives a one-based position and the count, so index 0 in a
					// 12-item playlist passes 1 and 12 to the x_of_y resource.
					String trackDisplay = getString(R.string.x_of_y, trackIndex + 1, numTracks);

					if(trackText != null) {
						trackText.setText(trackDisplay);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				if(pubDateDisplay != null && pubDateDisplay.length() > 0) {
					if(dateText != null) {
						dateText.setText(pubDateDisplay);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if(descriptionText != null) {
					descriptionText.setText(summary != null ? summary : getString(R.string.no_description));
				}

				TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if(authorHeading.length() > 0) {
					if(artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Update cache state
				updateCacheState(track.uri);

				// Keep the progress bar only while downloading
				if(getCacheState(track.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				if(track.duration > 0) {
					setTotalTime(FormatUtils.formatDuration(track.duration));
					SeekBar sb = getSeekBar();
					if(sb != null) {
						// The duration is multiplied by 1000 to give the bar a millisecond range,
						// for example 90 becomes a maximum of 90000. Positions from the service
						// and cache use the same unit. updateSeekBar later replaces this with the
						// service's own duration when it plays this track.
						sb.setMax(track.duration * 1000); // (milliseconds)
					}
				}

				// Update seek position display
				restoreProgress(track.uri);

				// These run last, because they depend on the new trackIndex and the cache state
				// shown above.
				updateGoToItem();
				updateMenuItems();
				syncWithService();

				// Report to analytics
				getActivityTitleForAnalytics();
				// The event category includes the title found by analyticsId, and the label is the
				// episode title.
				Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, analyticsId) + ")",
						"Show Track", title);
			}
		}
	}

	private void hideDownloadProgress() {
		ProgressBar pb = downloadProgress;
		if(pb == null) {
			pb = (ProgressBar)findViewById(R.id.download_progress);
			downloadProgress = pb;
		}
		if(pb != null) {
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Always looks the bar up again and caches it. Without a bound service it returns before
	 * attaching the listener or updating buttons, and onServiceConnected calls it again later.
	 */
	private void updateSeekBar() {
		SeekBar sb = (SeekBar)findViewById(R.id.seekbar);
		seekBar = sb;
		if(sb != null) {
			// Check stream state
			if(audioService == null) {
				return;
			}

			// Check that this playlist is the service's current audio source
			boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex;

			// If the service is not prepared or not on this track, the bar shows the position the
			// cache saved for the displayed item, or 0:00 if there is none.
			if(!audioService.isPrepared() || !isPlaying) {
				// Check if file is in cache and has a saved position
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if(cacheService != null && item != null) {
					int seekPos = cacheService.getProgress(item.uri);
					if(seekPos > 0) {
						// Update position
						sb.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
					}
					else {
						// Reset position
						sb.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					sb.setProgress(0);
				}
			}
			else{
				// Set max
				int max = audioService.getDuration();
				sb.setMax(max);

				int seekPos = audioService.getPosition();
				if(seekPos > 0) {
					sb.setProgress(seekPos);
					setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
				}
				else {
					sb.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");

				if(audioService.isPlaying()) {
					// Run a delayed update every second
					sb.postDelayed(progressUpdater, 1000);
				}
			}

			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only if it is on this track, but the
					// new position is always shown and saved in the cache, so a later play starts
					// from it.
					if(fromUser && audioService != null) {
						// Check that this playlist is the service's current audio source
						boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;

						if(isPlaying) {
							audioService.seekTo(progress);
						}

						setCurrentTime(FormatUtils.formatDurationMillis(progress));

						if(cacheService != null) {
							String file = getCurrentFile();
							cacheService.setProgress(file, progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {}
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {}
			});

			// Update buttons
			boolean isP = audioService.isPlaying() && isPlaying;
			// Pause shows only when the service is playing and its playlist and track match the
			// screen.
			updatePlayPauseButtons(isP);
	    }
	}

	/**
	 * Does nothing if no blinker exists. The blinking itself is done by the runnable given to
	 * Blinker below.
	 */
	private void startBlinking() {
		Blinker b = blinker;
		if(b != null) {
			b.start();
		}
	}

	private void stopBlinking() {
		Blinker b = blinker;
		TextView text = blinkText;
		// Forces the time text visible after stopping, because the blinker may stop during an
		// invisible phase.
		if(b != null && text != null) {
			b.stop();
			text.setVisibility(View.VISIBLE);
		}
	}

	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run toggles the current-time text. If the view is not looked up yet, the run
			// does nothing and blinkVisible does not change.
			TextView tv = blinkText;
			if(tv != null) {
				tv.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Sets the buttons and status from the service's current state when a track is shown. It
	 * follows the same per-state rules as the STATE_CHANGED branch of AudioServiceReceiver.
	 */
	private void syncWithService() {
		// Check that this playlist is the current audio source
		if(audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			// Show the state matching the service
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if(state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				String file = getCurrentFile();
				CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.PLAYING);
				showCacheState(cacheState);
			}
			else if(state == AudioService.PlaybackState.Paused) {
				startBlinking();
				showCacheState(CacheItem.CacheState.PAUSED);
			}
			else if(state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				String file = getCurrentFile();
				CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.STOPPED);
				showCacheState(cacheState);
			}
			else if(state == AudioService.PlaybackState.Preparing){
				stopBlinking();

				// Check if item is streamed (not in cache)
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void resetSeekBar() {

		// Zeroes the bar, looking it up if onStop cleared it, and resets the time text even when
		// no bar is found.
		SeekBar sb = seekBar;
		if(sb == null) {
			sb = ((SeekBar)findViewById(R.id.seekbar));
			seekBar = sb;
		}
		if(sb != null) {
			sb.setProgress(0);
		}
		setCurrentTime("0:00");
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate, where trackIndex is taken from this key.
		savedInstanceState.putInt("Track", trackIndex);
	}

    /**
     * Does nothing without a playlist or a valid index. Local files and assets always play. For a
     * remote item, a cached copy plays, STREAM mode streams, and otherwise a download starts with
     * autoplay if canDownload allows it.
     */
    private void playTrack(PlayerType playType) {
		if(playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		if(audioService != null) {
			// The service is given this playlist before the PLAY intent, so the TRACK_INDEX extra
			// refers to an item in it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem trackItem = playlist.getItem(trackIndex);
		if(trackItem != null) {
			if(trackItem.isLocalFile() || trackItem.isAsset()) {
				// Play directly from the local source
				Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

				// Check for seek position update
				int seekPos = getSeekPosition();
				// The seek bar's current progress becomes the start position, and the cache saves
				// it too. For example, after dragging to 120000 ms, playback is asked to seek
				// there.
				intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
				if(cacheService != null) {
					cacheService.setProgress(trackItem.uri, seekPos);
				}

				showCacheState(CacheItem.CacheState.PLAYING);
				startAudioService(intent);
				return;
			}
			else if(!trackItem.type.isLiveStream() && trackItem.isRemote()) {

				// Web item
				if(cacheService != null) {
					// Check if saved in cache
					if(cacheService.isCached(trackItem.uri)) {
						// Already downloaded - play
						Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

						// Check for seek position update
						int seekPos = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
						cacheService.setProgress(trackItem.uri, seekPos);

						// Update state to 'Streaming' or 'Playing'
						CacheItem.CacheState stateToShow = (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri))
								&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						// For a cached file, STREAMING is shown only when the service's current
						// item is this file and the service reports streaming. Otherwise the label
						// is PLAYING.
						showCacheState(stateToShow);
						startAudioService(intent);
						return;
					}
					else if(playType == PlayerType.STREAM) {
						// Stream the file
						Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

						// Check for seek position update
						int seekPos = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
						cacheService.setProgress(trackItem.uri, seekPos);

						// Update state to 'Streaming' or 'Playing'
						CacheItem.CacheState stateToShow = (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri))
								&& audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
						// For streaming the label is reversed: PLAYING only when the service
						// already plays this file locally, STREAMING otherwise.
						showCacheState(stateToShow);
						startAudioService(intent);
						return;
					}
					else if(canDownload(trackItem.uri)) {
						// Make sure file is valid and can be downloaded
						String fromUri = trackItem.uri;
						// Before downloading, the URI must be non-empty and external storage
						// available. The current position is saved first so playback can resume
						// there after the download. Passing true to download asks for playback
						// afterwards, and false back from it is reported with a toast.
						if(fromUri != null && fromUri.length() > 0) {
							// Check that external storage is available
							if(NetworkPolicy.isExternalStorageAvailable()) {
								// Get current position and save in cache state
								cacheService.setProgress(trackItem.uri, getSeekPosition());

								// Ask cache service to download
								boolean result = cacheService.download(fromUri, true);
								if(!result) {
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
						return;
					}
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returns the cached bar, or looks it up again after onStop cleared it. It may return null if
	 * the layout has no seek bar.
	 */
	private SeekBar getSeekBar() {
		SeekBar sb =seekBar;
		if(sb == null) {
			 sb = (SeekBar)findViewById(R.id.seekbar);
			 seekBar = sb;
		}
		return sb;
	}

	/**
	 * Returns the bar's progress in milliseconds, which playTrack sends as SEEK_TO, or 0 when no
	 * bar exists.
	 */
	private int getSeekPosition() {
		int result = 0;
		SeekBar sb = getSeekBar();
		if(sb != null) {
			result = sb.getProgress();
		}
		return result;
	}
}
