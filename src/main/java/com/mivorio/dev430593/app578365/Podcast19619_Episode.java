/*
 * Shows one podcast episode taken from a playlist, with play and pause buttons, a seek bar,
 * elapsed and total time, a status line, and option and context menus to download, cancel, delete,
 * stream, rewind, stop, share or jump to the playing track. The shown episode is the index
 * trackIndex into playlist, which comes from Podcast19619_PlaylistManager or is adopted from the
 * bound AudioService. onStart binds AudioService, starts and binds AudioCacheService, and
 * registers three local broadcast receivers; onStop unbinds and unregisters them again. Broadcasts
 * about playback state, position, downloads and cache status are matched against the shown track's
 * uri and drive the controls, status text and menu visibility. Either service may still be
 * unconnected at any point, so most paths check audioService and audioCacheService for null first.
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

public class Podcast19619_Episode extends MivorioActivity {

	/**
	 * Value from ActivityHelper.findActivityIndex for the podcast activity name, looked up once in
	 * onCreate while still -1, and passed to ActivityHelper.getActivityTitle for the analytics
	 * category in showTrack.
	 */
	int categoryId = -1;

	/**
	 * Gates the download, cancel and delete option items and the download context items; while it
	 * is false, onPrepareOptionsMenu hides all three option items.
	 */
	private static boolean downloadEnabled;

	/**
	 * serviceBound becomes true only once playConnection has received a live AudioService;
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice and
	 * onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	/**
	 * cacheServiceStarted is set when onStart starts and binds the cache service,
	 * cacheServiceBound when cacheConnection connects; onStop clears both after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, -1 for none; showTrack sets it only after the
	 * item was found, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Player type used by the play button and the context Play item; onStart replaces it with
	 * PodcastPreferences.getDefaultPlayMode, while the context Stream item always passes STREAM
	 * instead.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * Each receiver is non-null only while registered with broadcastManager; onStart registers it
	 * only when null and onStop unregisters it and clears it, so it is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver = null;
	private FileDownloaderReceiver downloadReceiver = null;
	private AudioCacheServiceReceiver cacheReceiver = null;

	/**
	 * ARGB colour for the control icons and the time, status, track and date texts; applyTintColor
	 * overwrites it from the swatch or the toolbar theme.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Posts the delayed status refresh that follows a DELETED broadcast from the cache service.
	 */
	private final Handler handler = new Handler();

	/**
	 * View references are looked up lazily by findViewById; statusText and seekBar are cleared in
	 * onStop so they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private View buttonsView;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every method that toggles
	 * their visibility checks for null first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static NavigationChecker activityHelper = new NavigationChecker();
	/**
	 * Flipped on each blinker tick so the elapsed time alternates between visible and invisible.
	 */
	private boolean timeVisible;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Finds the seek bar on first use and caches it; callers check the returned value and then
	 * read the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Background colour taken from the toolbar swatch and painted onto the controls bar and the
	 * episode header.
	 */
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchFgColor) {
		if (swatchBgColor != -1) {
			toolbarColor = swatchBgColor;

			LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (buttonsLayout != null) {
				buttonsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(swatchFgColor);
	}

	/**
	 * With -1 the colour comes from the toolbar theme's text colour, and if that theme attribute
	 * resolves to 0 the previous tintColor is kept. SRC_IN paints the tint over each icon's opaque
	 * pixels, so the play and pause shapes keep their outline but take the colour.
	 */
	private void applyTintColor(int colorToUse) {
		if (colorToUse == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.getToolbarTextColor(this, themeId);
			}
		}
		else {
			tintColor = colorToUse;
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}
		TextView trackNumber = (TextView)findViewById(R.id.track_text);
		if (trackNumber != null) {
			trackNumber.setTextColor(tintColor);
		}
		TextView feedDate = (TextView)findViewById(R.id.date_text);
		if (feedDate != null) {
			feedDate.setTextColor(tintColor);
		}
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
	protected boolean isParentReachable() {
		// Asks the shared NavigationChecker whether the parent screen can be reached, passing the
		// "material" argument.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			// Go-to-track is shown only when the service holds this same playlist, it has a
			// current index, and that index is not the shown one; for example shown track 2 while
			// track 5 plays makes it visible.
			if (playlist != null && audioService != null) {
				boolean existingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(existingPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				goToTrackItem.setVisible(false);
			}
		}
		// Without downloads enabled, a bound cache service or a playlist, the three download items
		// are hidden.
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			// A track counts as downloadable only if it is remote and not already cached; the
			// download item also needs canDownload, and the cancel item needs the file to be
			// queued or downloading.
			boolean downloadable = currentTrack != null && currentTrack.isRemote() && !audioCacheService.isCached(currentFile);
			if (downloadItem != null) downloadItem.setVisible(downloadable && canDownload(currentFile));
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(downloadable && isQueued(currentFile));
			if (deleteItem != null) deleteItem.setVisible(downloadable && audioCacheService.isCached(getCurrentFile()));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Rewind acts only when the service holds this playlist; the cached progress is reset
            // for the playlist's current item, and the seek bar only when the service is on the
            // shown track.
            case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null) {
							audioCacheService.setProgress(currentTrack.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
                return true;
            case R.id.stop:
				if (isPlaylistActive()) {
					// Stopping is requested through a STOP intent to AudioService rather than a
					// direct call on the bound instance.
					Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
                return true;
            case R.id.download:
				// Uses the bound cache service when available; otherwise starts it with a DOWNLOAD
				// intent carrying the uri and AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
                return true;
            case R.id.cancel_download:
				// Cancelling needs the bound cache service; with none, the item does nothing but
				// is still consumed.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
                return true;
            case R.id.delete:
				// Deletes through the bound service, or starts the cache service with a DELETE
				// intent for the same uri.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
                return true;
            case R.id.share:
                {
                    // Builds the share text from the shown item as title, then author, album and a
                    // short date in parentheses, then the uri; for example title "Ep", author
                    // "Ann" and album "Show" give "Ep (Ann, Show) " followed by the uri.
                    String data = "";
                    String title = getTitle().toString();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            title = audioItem.title;
                            String author = audioItem.artist;
                            String album = audioItem.album;
                            String date = audioItem.date;
                            boolean isAuthor = author != null && author.length() > 0;
                            boolean isAlbum = album != null && album.length() > 0;
                            boolean isDate = date != null && date.length() > 0;
                            if (isAuthor || isAlbum || isDate) {
                                title += " (";
                                if (isAuthor) {
                                    title += author;
                                    if (isAlbum) {
                                        title += ", " + album;
                                    }
                                    if (isDate) {
                                        // A date that DateParser cannot parse is left out of the
                                        // text.
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (isAlbum) {
                                    title += album;
                                    if (isDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (isDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                title += ")";
                            }
                            data = title + " " + audioItem.uri;
                        }
                        title = data;
                    }

                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The assembled text is wrapped in the listening_to string resource and sent
                    // as plain text through ACTION_SEND.
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                    startActivity(sendIntent);
                    return true;
                }
            case R.id.goto_current_track:
                {
                    // Shows the track the playlist marks as current, or shows a toast when there
                    // is no current track or no playlist.
                    int currentIndex = -1;
                    int messageId = -1;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            showTrack(currentIndex);
                        }
                        else {
                            messageId = R.string.no_current_track;
                        }
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != -1) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only the default restore runs here; the saved track index is read back in onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the banner again into the content ad layout after the base class's delayed ad
		// load.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast19619_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing, it is hidden so the empty slot takes no space.
			View importedView = stub.inflate();
			if (importedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		if (categoryId == -1) {
			categoryId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19619");
		}

		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is absent, so a bundle without "Track" selects
			// index 0.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// This local shadows the field; showTrack sets the field only when the index names
				// an existing item.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19619_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Applies the theme colour at once, before any toolbar swatch arrives.
		applyTintColor(-1);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
    public void onNewIntent(Intent intent) {
		if (intent != null) {
            setIntent(intent);
			Playlist newPlaylist = Podcast19619_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
        }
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
    public void onStart() {
        super.onStart();

		if (playlist == null) {
			playlist = Podcast19619_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track index from restored state takes priority over the TRACK_INDEX extra of the
			// launching intent.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playbackSource = PodcastPreferences.getDefaultPlayMode(this);


		if (!serviceBound && ! serviceBinding) {

			// Set before bindService so a second onStart, or a startAndBindService call, does not
			// issue another bind while the first is pending.
			serviceBinding = true;

			Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);

            // Player type 2 is the same value this screen stores in audioService.playerType and
            // checks in broadcasts.
            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

			bindService(serviceIntent, playConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises the bound service's priority.
			Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			if (audioCacheService != null) {
				// Same file pair as in cacheConnection, selected again when the service is already
				// bound.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast19619_cache.dat");
			}
		}

		if (audioReceiver == null) {
			// Audio receiver actions: state, now-playing text, position, track change and error,
			// each with the default category.
			IntentFilter audioReceiverFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			audioReceiverFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioReceiverFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			audioReceiverFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			audioReceiverFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioReceiverFilter);
			}
		}
		if (downloadReceiver == null) {
			// Download progress, completion, cancellation and error broadcasts, matched by
			// FROM_URI inside the receiver.
			IntentFilter downloadReceiverFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			downloadReceiverFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			downloadReceiverFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			downloadReceiverFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, downloadReceiverFilter);
			}
		}
		if (cacheReceiver == null) {
			// Cache service actions for downloaded, status change, already cached, deleted,
			// cancelled and error.
			IntentFilter cacheReceiverFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
			}
		}

		// Brings the seek bar and play/pause buttons in line with whatever service state is known
		// at this point.
		setupSeekBar();
    }

	@Override
	public void onStop() {
		super.onStop();

		// Asks for the cache to be saved while the audioCacheService reference is still held,
		// before it is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds even a bind that has not connected yet, since the connection was already handed
		// to bindService; the flags and reference are then cleared so onStart binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(playConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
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

		// Cleared so the next lookups find the views again instead of holding references across a
		// stop.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onBackPressed () {
        // Ends this screen before the default back handling.
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without the cache service or a playlist only the header is set; past this return
		// audioCacheService is non-null for the rest of the method.
		if (audioCacheService == null || playlist == null) {
			return;
		}
		AudioItem currentTrack = playlist.getItem(trackIndex);
		// A remote, not yet cached track gets the download, cancel, stream, pause and stop
		// choices; any other track gets play, pause and stop.
		if (currentTrack != null && currentTrack.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
			boolean isDownloadable = downloadEnabled && canDownload(getCurrentFile());
			if (isDownloadable) {
				addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			boolean isQueued = isQueued(getCurrentFile());
			if (isQueued) {
				addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			boolean canStream = false;
			String currentFile = getCurrentFile();
			if (audioCacheService != null) {
				CacheState status = audioCacheService.getStatus(currentFile);
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
			}
			if (canStream) {
				addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
		else {
			// With no service, isPlayingCurrentTrack is false, so the OR stops at its first
			// operand and Play is always offered.
			if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
			else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
			}
        }
		// Rewind is offered only after playback moved past position 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete appears for any file the cache holds, whatever branch ran above.
		if (audioCacheService.isCached(getCurrentFile())) {
			addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
    }

	/**
	 * Adds the item in group 0 with order 0, unless an item with that id is already in the menu.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId, int stringId) {
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
			case 11:
				{
					if (playlist == null) return true;
                    AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack == null) return true;
                    // A new request code keeps this pending intent apart from others built for the
                    // same target, since Android shares pending intents with equal intents and
                    // request codes.
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast19619.buildPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, requestCode);
					if (audioCacheService != null) {
						// Download and play: both paths hand over the play pending intent, and the
						// intent path marks it with AUTOPLAY true.
						audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
					}
					else {
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast19619");
				}
				break;
			case 12:
				{
					if (audioCacheService != null) {
						audioCacheService.download(getCurrentFile(), false);
					}
					else {
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				{
					if (audioCacheService != null) {
						audioCacheService.cancelDownload(getCurrentFile());
					}
				}
				break;
			case 14:
				// Stream forces the STREAM player type whatever the preferred play mode is.
				playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19619");
				break;
			case 15:
				// Play uses the preferred mode loaded in onStart.
				playTrack(playbackSource);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19619");
				break;
			case 16:
                if (isPlayingCurrentTrack()) {
                    // Pause is sent only while the service is on the shown track of this playlist.
                    pausePlayback();
                }
				break;
			case 17:
				{
					if (isPlaylistActive()) {
						intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(intent);
					}
				}
				break;
			case 18:
				{
						// Same rewind steps as the rewind option item.
						if (isPlaylistActive()) {
							audioService.seekTo(0);
							if (audioCacheService != null && playlist != null) {
								AudioItem currentTrack = playlist.getCurrentItem();
								if (currentTrack != null) {
									audioCacheService.setProgress(currentTrack.uri, 0);
								}
							}
							if (getSeekBar() != null && isPlayingCurrentTrack()) {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}
				}
				break;
			case 19:
				{
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(getCurrentFile());
					}
					else {
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
						startService(intent);
					}
				}
				break;
			default:
                return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Hands this playlist to the service, then picks how to start by the item's kind: local or
	 * asset files play at once, live streams and other non-remote items do nothing, and remote
	 * items play from the cache, stream, or start a download depending on cache state and
	 * playerType. Each play path sends a PLAY intent with the track index, player type 2 and the
	 * seek bar position as SEEK_TO.
	 */
	private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
				audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null) {
                if (currentTrack.isLocalFile() || currentTrack.isAsset()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    // The seek bar holds milliseconds, so resuming at its position continues where
                    // the user left off; the same value is recorded in the cache as the track's
                    // progress.
                    int seekTo = getSeekPosition();
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(currentTrack.uri, seekTo);
					}
                    CacheState status = CacheState.PLAYING;
                    setStatusText(status);
					startAndBindService(serviceIntent);
                }
				else if (currentTrack.type.isLiveStream() || !currentTrack.isRemote()) {
				}
				else {
					CacheState status;
					if (audioCacheService != null) {
						if (audioCacheService.isCached(currentTrack.uri)) {
                            Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(currentTrack.uri, seekTo);
                            // A cached file shows STREAMING only when the service is already
                            // streaming this same file, otherwise PLAYING.
                            status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                            setStatusText(status);
							startAndBindService(serviceIntent);
						}
						else if (playerType == PlayerType.STREAM) {
                            Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(currentTrack.uri, seekTo);
                            // The stream path shows PLAYING only when the service is already
                            // playing this file locally, otherwise STREAMING.
                            status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING;
                            setStatusText(status);
							startAndBindService(serviceIntent);
						}
						else if (canDownload(currentTrack.uri)) {
							String uri = currentTrack.uri;
							if (uri != null && uri.length() > 0) {
								if (NetworkPolicy.isExternalStorageAvailable()) {
									audioCacheService.setProgress(currentTrack.uri, getSeekPosition());
									// download returns false when the download cannot be started,
									// which is reported with a toast.
									if (!audioCacheService.download(uri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						// Remote tracks need the cache service to choose a path; when it is not
						// bound only a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
        }
    }

	/**
	 * Tapping play uses the preferred play mode and records a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			playTrack(playbackSource);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19619");
		}
	}

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Pauses only when the service is on the shown track of this playlist; the cache entry is set
	 * to PAUSED before the PAUSE intent is sent, so status lookups already report it.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the buttons area runs the listener
	 * matching that state, so it toggles playback.
	 */
	private void updateControlButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Puts the seek bar and elapsed time back to zero, as when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

	/**
	 * Returns the shown track's uri, or an empty string without a playlist or item; broadcast
	 * handlers and isCurrentFile require a non-empty uri, so the empty value never matches.
	 */
	private String getCurrentFile() {
        if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null) {
                return currentTrack.uri;
            }
        }
		return "";
	}

	/**
	 * Current seek bar progress in milliseconds, or 0 when the view is missing.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Starting the service keeps it running after this screen unbinds; when already bound, no
	 * connection callback will follow, so the seek bar is refreshed here instead.
	 */
	private void startAndBindService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, playConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	private boolean isPlaylistActive() {
		// True when the service holds the same playlist, whatever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with the shown track.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

	private boolean isPlayingCurrentTrack() {
		// Stricter than isPlaylistActive: the service must also be on the shown track index.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Turns AudioService broadcasts into control, status and seek bar updates for the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateStr = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				// A state change applies only for player type 2 and only when the shown track is
				// the playlist's current item and the same item the service reports.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must hold the exact name of a PlaybackState constant.
                    // Enum.valueOf throws on an unknown name and on null.
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(playerStateStr);
                    updateControlButtons(currentState == AudioService.PlaybackState.Playing);
                    CacheState status;
                    if (currentState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
						// A cache state other than NONE wins over the default, so a downloaded
						// file shows DOWNLOADED rather than PLAYING.
						status = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
                    }
                    else if (currentState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        status = CacheState.PAUSED;
                    }
                    else if (currentState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
						status = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
                    }
                    else if (currentState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem2 = playlist.getItem(trackIndex);
                            if (currentItem2 != null && currentItem2.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem2.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
							return;
                        }
						return;
                    }
					else {
						// Any other playback state leaves the screen unchanged.
						return;
					}

					setStatusText(status);
                    if (currentState == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                }
                else {
                    // A change for some other item resets the progress and shows the play button.
                    resetProgress();
                    updateControlButtons(false);
                    startBlinking();
                }
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arrive in milliseconds for a named file; only the shown file updates
				// the seek bar, and the position is also stored in the cache so it can be restored
				// later.
				String currentFile = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (isCurrentFile(currentFile)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(currentFile, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
            else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                // Follows the service when it moves to another track of this playlist and player
                // type. A broadcast for the track already shown is ignored.
                if (index != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    showTrack(index);
                }
            }
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // Errors are shown only while a service is bound.
                if (audioService != null) {
					CacheState status = CacheState.ERROR;
                    setStatusText(status);
                }
			}
		}
	}

	/**
	 * Reports download progress, cancellation and errors for the shown file only, by comparing
	 * FROM_URI with its uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
					// With a known total the status shows "x of y" and the progress bar is scaled
					// to the total; for example 500 of 1000 bytes shows the bar half full, and the
					// bar hides once progress reaches the total. A zero total shows only the bytes
					// received.
					if (total > 0) {
						setStatusMessage(FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so the byte counts are converted with
						// FormatUtils.toIntChecked first.
						int intProgress = FormatUtils.toIntChecked(progress);
						int intTotal = FormatUtils.toIntChecked(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(intTotal);
							downloadProgress.setProgress(intProgress);
							downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty error message from the downloader is shown; otherwise the
						// generic error label is used.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts for the shown file: finished downloads, deletions,
	 * cancellations, errors, status changes and cache file loads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					// Records the file as DOWNLOADED; when the service is on this track, its
					// current position is stored together with the state so the resume point is
					// kept.
					if (fromUri != null && audioCacheService != null && playlist != null) {
						int pos = -1;
						if (isPlayingCurrentTrack()) {
							pos = audioService.getPosition();
						}
						if (pos != -1) {
							audioCacheService.setStatusProgress(fromUri, pos, CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" message stays for 4500 ms and is then replaced by the
						// playing or paused state, or by the cache's state for the file.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										CacheState status = CacheState.PLAYING;
										setStatusText(status);
									}
									else if (audioService.isPaused()) {
										CacheState status = CacheState.PAUSED;
										setStatusText(status);
									}
									else if (audioCacheService != null) {
										CacheState status = audioCacheService.getStatus(getCurrentFile());
										setStatusText(status);
									}
								}
								else if (audioCacheService != null) {
									CacheState status = audioCacheService.getStatus(getCurrentFile());
									setStatusText(status);
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast19619_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
					if (statusName != null) {
						// Enum.valueOf throws on a name that is not a CacheState constant.
						CacheState status = CacheState.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// Only loads of the two cache files this screen selects through switchFile and
				// preloadFile refresh the menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19619_cache.dat"))) {
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Changes each item's visibility only when it differs and rebuilds the menu only if something
	 * changed, which avoids a rebuild on every progress broadcast.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();

			AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean downloadable = currentTrack != null && currentTrack.isRemote() && !audioCacheService.isCached(currentFile);

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean canDownload = downloadable && canDownload(currentFile);
				if (isVisible != canDownload) {
					downloadItem.setVisible(canDownload);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel is shown here only while the file is actively downloading.
				boolean canCancel = downloadable && isDownloading(currentFile);
				if (isVisible != canCancel) {
					cancelDownloadItem.setVisible(canCancel);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean canDelete = downloadable && audioCacheService.isCached(getCurrentFile());
				if (isVisible != canDelete) {
					deleteItem.setVisible(canDelete);
					needInvalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		if (needInvalidate) {
			// Makes the system call onPrepareOptionsMenu again.
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isDownloading(String fromUri) {
		// Each state check is false when the cache service is not bound.
		if (audioCacheService == null) return false;
		CacheState status = audioCacheService.getStatus(fromUri);
		return status == CacheState.DOWNLOADING;
	}

	private boolean isQueued(String fromUri) {
		if (audioCacheService == null) return false;
		CacheState status = audioCacheService.getStatus(fromUri);
		// Queued and downloading files both count as cancellable in the option menu and context
		// menu.
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) return false;
		CacheState status = audioCacheService.getStatus(fromUri);
		// A file may be downloaded unless it is queued, downloading, downloaded or playing.
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}

	/**
	 * Shows the item at index, and does nothing if the playlist or item is missing, leaving
	 * trackIndex unchanged.
	 */
	private void showTrack(int index) {

		if (playlist == null) return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) return;

		trackIndex = index;

		String title = audioItem.title;
		String description = audioItem.description;
		String date = audioItem.date;
		int duration = audioItem.duration;
		String dateString = "";

		boolean isDate = date != null && date.length() > 0;

		if (isDate) {
			Date audioDate = DateParser.parse(date);
			Date dateNow = new Date();
			if (audioDate != null) {
				// Dates are shown relative to now with minute resolution, for example a few
				// minutes or days ago; a string that does not parse is shown as given.
				dateString = DateUtils.getRelativeTimeSpanString(audioDate.getTime(), dateNow.getTime(), ONE_MINUTE, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				dateString = date;
			}
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The label's arguments are one-based, so index 2 of a ten-item playlist passes 3 and
			// 10.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackView != null) trackView.setVisibility(View.GONE);
		}
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateString);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateTextView != null) dateTextView.setVisibility(View.GONE);
		}

		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
		}

		TextView authorHeadingTextView = (TextView)findViewById(R.id.artist_heading);
		View authorLine = findViewById(R.id.artist_line);
		TextView authorTextView = (TextView)findViewById(R.id.artist_text);
		// The artist section has no text here, so it stays hidden
		String authorString = "";
		if (authorString.length() > 0) {
			if (authorHeadingTextView != null) authorHeadingTextView.setVisibility(View.VISIBLE);
			if (authorLine != null) authorLine.setVisibility(View.VISIBLE);
			if (authorTextView != null) {
				authorTextView.setText(authorString);
				authorTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (authorHeadingTextView != null) authorHeadingTextView.setVisibility(View.GONE);
			if (authorLine != null) authorLine.setVisibility(View.GONE);
			if (authorTextView != null) authorTextView.setVisibility(View.GONE);
		}

		updateCacheStatus(audioItem.uri);
		// The download bar stays only while this file is downloading.
		if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Item durations are in seconds while the seek bar works in milliseconds, so 1800 seconds
		// gives a maximum of 1,800,000.
		if (duration > 0) {
			setTotalTimeText(FormatUtils.formatDuration(duration));
			if (getSeekBar() != null) {
				seekBar.setMax(duration * 1000);
			}
		}

		// Moves the seek bar to the position saved in the cache for this uri, if any.
		restoreDownloadProgress(audioItem.uri);

		updateGoToTrackItem();
		updateMenuItems();

		// Finally aligns buttons and status with the service and records a Show Track event with
		// the title.
		syncPlayerState();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, categoryId) + ")", "Show Track", title);
	}

	/**
	 * Applies the service's current playback state as the STATE_CHANGED handler does, but reads it
	 * directly and without checking which track the service is on.
	 */
	private void syncPlayerState() {
		if (audioService != null) {
			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState currentState = audioService.getPlaybackState();
			CacheState status;
			if (currentState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startBlinking();
				status = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
			}
			else if (currentState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				status = CacheState.PAUSED;
			}
			else if (currentState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				status = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
			}
			else {
				if (currentState == AudioService.PlaybackState.Preparing) {
					startBlinking();
					if (playlist != null) {
						AudioItem currentTrack = playlist.getItem(trackIndex);
						if (currentTrack != null && currentTrack.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentTrack.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				// Preparing and any other state return before the status label is set.
				return;
			}
			setStatusText(status);
		}
	}

	private void updateCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(fromUri);
			setStatusText(status);
		}
	}

	/**
	 * Falls back to NONE when no cache service is bound.
	 */
	private CacheState getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheState.NONE;
	}

	/**
	 * Only a saved position above zero moves the seek bar, so an unplayed file keeps its current
	 * display.
	 */
	private void restoreDownloadProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Go-to-track is visible when the service plays this playlist and its current track is not the
	 * shown one; the menu is rebuilt only when the visibility changes.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean isVisible = goToTrackItem.isVisible();
			boolean canGoToTrack = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (isVisible != canGoToTrack) {
				goToTrackItem.setVisible(canGoToTrack);
				supportInvalidateOptionsMenu();
			}
		}
	}

    /**
     * 60,000 ms, the smallest unit used for the relative date text.
     */
    final static int ONE_MINUTE = 60 * 1000;

    /**
     * Looks up the seek bar again on every call. When the service is prepared on the shown track
     * the bar uses the service's duration and position in milliseconds and starts the one-second
     * progress loop while playing; otherwise it shows the position saved in the cache, or zero.
     */
    private void setupSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

		boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (audioService.isPrepared() && playlistPlaying) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            String currentText;
            if (position > 0) {
                seekBar.setProgress(position);
                currentText = FormatUtils.formatDurationMillis(position);
            }
            else {
                seekBar.setProgress(0);
                currentText = "0:00";
            }
            setCurrentTimeText(currentText);
            int duration = audioService.getDuration();
            String totalText = duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00";
            setTotalTimeText(totalText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
		else {
            AudioItem currentTrack =  playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && currentTrack != null) {
                int progress = audioCacheService.getProgress(currentTrack.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
		}

        // A user drag seeks the service only when it is on the shown track, but the position is
        // always shown and stored in the cache, and playTrack later starts from the seek bar
        // value.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                    if (playlistPlaying) {
                        audioService.seekTo(progress);
                    }
                    String currentText = FormatUtils.formatDurationMillis(progress);
                    setCurrentTimeText(currentText);
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), progress);
					}
                }
            }
        });

		// The pause button is shown only while the service plays the shown track.
		boolean canPlayPause = audioService.isPlaying() && playlistPlaying;
		updateControlButtons(canPlayPause);
    }

	/**
	 * Each tick of the blinker flips the elapsed time between visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Used while paused: the elapsed time starts blinking
	private void stopBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	// Ends the blinking and shows the elapsed time steadily
	private void startBlinking() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Finds the total time view on first use; later calls reuse the reference.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * STOPPED and READY show an empty line; every other state shows its label.
	 */
	private void setStatusText(CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19619_activity_title);
	}


	/**
	 * Reconciles playlists when the playback service connects: an empty service playlist receives
	 * ours, the same playlist is replaced by the service's own instance so both share the current
	 * index, and a different one is replaced only while it is not preparing, playing or paused, so
	 * other playback is not cut off.
	 */
	private final ServiceConnection playConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			WeakBinder binder = (WeakBinder)service;
			audioService = (AudioService)binder.reference.get();
			// The binder holds only a weak reference; if it is already gone, the bind stays
			// pending and serviceBound stays false.
			if (audioService == null) return;
			serviceBound = true;

			setupSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				}
				else {
					if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// When the service is paused on the shown track, the elapsed time starts blinking
				// right away.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			}
			else  {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast19619_Episode.this.getClass().getName();
                    // The service playlist is adopted only if it was built for this screen: either
                    // the full class name equals className, or the name contains
                    // classNameFragment.
                    if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// serviceBinding is left as it is, so onStop still unbinds this connection.
			serviceBound = false;
			audioService = null;
		}

	};

	/**
	 * On connection it selects the cache files, shows the shown track's cache state, and restores
	 * the saved position unless the service is on this track, in which case the live position from
	 * the service is used.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			WeakBinder binder = (WeakBinder)service;
			audioCacheService = (AudioCacheService)binder.reference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast19619_cache.dat");
				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null) {
						updateCacheStatus(currentTrack.uri);
						boolean playlistPlaying = false;
						if (audioService != null) {
							playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						}
						if (!playlistPlaying) {
							restoreDownloadProgress(currentTrack.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears the reference so the null checks elsewhere skip cache calls until the next
			// bind.
			cacheServiceBound = false;
			audioCacheService = null;
		}

	};

	/**
	 * Reschedules itself every 1000 ms while playing; the loop ends once playback pauses or stops,
	 * or once onStop clears seekBar.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				if (playlistPlaying) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						String currentText = FormatUtils.formatDurationMillis(position);
						setCurrentTimeText(currentText);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} 
		}
	};

	private boolean isCurrentFile(String file) {
		// Null and empty names never match, even when no track is shown.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * For example a cache state of DOWNLOADED is returned as is, while NONE or an unbound cache
	 * yields defaultStatus.
	 */
	private CacheState resolveCacheStatus(String fileName, CacheState defaultStatus) {
		CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
		return status != CacheState.NONE ? status: defaultStatus;
	}
}
