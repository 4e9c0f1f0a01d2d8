/*
 * Shows one podcast episode from a shared playlist, drives its playback through a bound audio
 * service and tracks its download state through a bound cache service. onStart picks the playlist
 * and the episode index, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds and unregisters them, so the service fields are set only between a
 * connection arriving and the next onStop. User actions from the buttons, context menu and options
 * menu either call the bound services directly or send them intents. The services answer through
 * broadcasts, which the receivers match against the shown episode's URI before they update the
 * seek bar, status text, blinking time label and menu items.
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

public class Podcast30481_Episode extends MivorioActivity {
	/**
	 * Index of this podcast among the app's activities, looked up by class name in onCreate while
	 * it is still -1 and used to title analytics events.
	 */
	int podcastId = -1;
	/**
	 * Index of the episode shown in playlist, or -1 before showTrack has accepted one. It is
	 * separate from the playlist's own current index, and it is saved under "Track" so a recreated
	 * activity returns to the same episode.
	 */
	private int trackIndex = -1;

	// Whether the share action is shown in the options menu
	private boolean showShare = false;

	/**
	 * Gates the download entries in both the context menu and the options menu; as a static field
	 * it is shared by every instance of this activity.
	 */
	private static boolean downloadEnabled;
	private SeekBar seekBar;
	/**
	 * Visibility the blinker applies to the current time label on its next tick; flipped on every
	 * tick so the label alternates.
	 */
	private boolean blinkState;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * The three receivers are non-null only while registered: onStart creates and registers each
	 * one if it is null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from the binder in cacheConnection and cleared in onStop or on disconnect; every user
	 * checks it for null because the connection arrives asynchronously after onStart.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * True once bindService has been called for the cache service, even before the connection
	 * arrives, so onStart does not bind twice and onStop still unbinds a pending binding.
	 */
	private boolean cacheBindRequested;
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Same role as cacheBindRequested, for the audio service binding.
	 */
	private boolean audioBindRequested;
	/**
	 * Play mode used by the play button and the context menu's play item; onStart replaces it with
	 * the user's preferred mode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private ProgressBar downloadProgress;
	private TextView statusText;
	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private static NavigationChecker navigationHelper = new NavigationChecker();
	private PlayClickListener playClickListener = new PlayClickListener();
	private ImageButton playButton;
	private View controlsView;
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton pauseButton;
	/**
	 * Fallback text and icon tint colour; applyColorScheme replaces it with the argument or the
	 * toolbar theme's text colour when either is available.
	 */
	private int textColor = 0xDFFFFFFF;
	/**
	 * Background colour taken from the toolbar swatch and applied to the controls and header.
	 */
	private int toolbarColor;
	/**
	 * Playlist that trackIndex refers to; when the audio service holds a playlist that is the same
	 * by isSamePlaylist, the service's instance is adopted so both read the same current index and
	 * state.
	 */
	private Playlist playlist;
	// Toggles the current time label on every blink
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Does nothing until the time label has been looked up, which setCurrentTime does, so
			// ticks before any time is shown leave the view alone.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Options menu items cached by onCreateOptionsMenu; they stay null until the menu is built,
	 * and each updater checks for null before touching them.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Lazily finds and caches the seek bar. onStop clears the cache, so the view is looked up
	 * again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache's state for the file, or fallback when the cache reports NONE, which
	 * getCacheState also returns when the cache service is unbound. For example, a playing file
	 * with no cache entry shows PLAYING, while a downloaded one shows DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallback) {
		CacheItem.CacheState cacheState = getCacheState(fileName);
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = fallback;
		}
		return cacheState;
	}

	/**
	 * A colour of -1 means no colour was supplied; the toolbar theme's text colour is used then,
	 * and the current textColor is kept if the theme attribute resolves to 0. SRC_IN tinting keeps
	 * each icon's shape but paints it entirely in the chosen colour.
	 */
	private void applyColorScheme(int colorFromArg) {
		if (colorFromArg == -1) {
			// Fall back to the foreground color of the toolbar theme
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.textColor = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
			}
		} else {
			this.textColor = colorFromArg;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView theTextView = (TextView) findViewById(R.id.time_current);
		if (theTextView != null) theTextView.setTextColor(this.textColor);

		theTextView = (TextView) findViewById(R.id.status_text);
		if (theTextView != null) theTextView.setTextColor(this.textColor);

		theTextView = (TextView) findViewById(R.id.time_total);
		if (theTextView != null) theTextView.setTextColor(this.textColor);

		theTextView = (TextView) findViewById(R.id.track_text);
		if (theTextView != null) theTextView.setTextColor(this.textColor);

		theTextView = (TextView) findViewById(R.id.date_text);
		if (theTextView != null) theTextView.setTextColor(this.textColor);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds only a weak reference to the service. If it has been cleared, the
			// method returns without marking the service bound; audioBindRequested stays true, so
			// onStop still unbinds.
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			if (audioService == null) return;
			audioServiceBound = true;

			updateSeekBarFromService();

			// Reconciles playlists. If the service holds the same playlist, its instance is
			// adopted. If it is busy preparing, playing or paused on a different one, it is left
			// alone. Otherwise this playlist is handed over with player type 2, which is also done
			// when the service has no playlist or an empty one.
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					boolean isSame = playlist.isSamePlaylist(currentPlaylist);
					if (isSame) {
						// Same notional playlist, whether or not it's the same object
						playlist = currentPlaylist;
					} else if (currentPlaylist.state == AudioService.PlaybackState.Preparing ||
							currentPlaylist.state == AudioService.PlaybackState.Playing ||
							currentPlaylist.state == AudioService.PlaybackState.Paused) {
						// Different playlist and playing
					} else {
						// Different playlist and not playing
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// No current service playlist or blank. Use this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Forces onPrepareOptionsMenu to run again, now with the service bound, so the
				// go-to-current-track item reflects the service's playlist.
				supportInvalidateOptionsMenu();

				// When the service is paused on the shown track, the blinking used for other
				// states is stopped.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						// Paused on the same item. Update UI
						stopBlink();
					}
				}
			} else {
				// No playlist of its own yet: the service's playlist is adopted only when it was
				// started with player type 2 and its class name, or name fragment, matches this
				// activity. Its current item is then shown.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					int playerType = audioService.getPlayerType();
					if (playerType == 2) {
						String playlistClass = currentPlaylist.className;
						String className2 = Podcast30481_Episode.this.getClass().getName();

						if (className2.equals(playlistClass) || className2.contains(currentPlaylist.classNameFragment)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Unlike the audio connection, this marks the service bound even if the weak reference
			// is empty, so onStop unbinds either way.
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Loads the shared cache file and this podcast's own cache before any status or
				// position is read from them.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast30481_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusForFile(item.uri);

						// The saved position is restored only when the audio service is not
						// already on this track; otherwise updateSeekBarFromService has already
						// shown the live position.
						boolean isSame = false;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							isSame = playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex;
						}

						if (!isSame) {
							restoreDownloadProgress(item.uri);
						}
					}

					// Check for state when a service broadcast has been missed
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * startService comes first so the service keeps running after this activity unbinds. An
	 * existing binding is reused, and only the seek bar is refreshed.
	 */
	private void startAndBind(Intent intent) {
		// Start the service, and bind to it unless already bound
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBarFromService();
		}
	}

	/**
	 * Adds an item only if its id is absent, so an entry already added by the superclass or an
	 * earlier branch appears once.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * Looks up the status view lazily, because onStop clears it. STOPPED and READY show an empty
	 * line, and every other state shows its label.
	 */
	private void updateStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// Hide the status text if stopped
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Plays the shown track. Local files and assets always start the service. Remote items other
	 * than live streams need the cache service: a cached file plays from the cache, an uncached
	 * one streams in STREAM mode, and in any other mode it is downloaded if not already queued,
	 * downloading, downloaded or playing. Items matching neither case, or a call with an invalid
	 * trackIndex, do nothing.
	 */
	private void playWithMode(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			Intent intent;

			if (audioService != null) {
				// The playlist goes to the service before the PLAY intent, so the intent's
				// TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				boolean startService = false;
				if (item.isLocalFile() || item.isAsset()) {
					startService = true;
				} else if (!item.type.isLiveStream() && item.isRemote()) {
					// Download setting
					if (audioCacheService != null) {
						// Seek positions are in milliseconds: showTrack sets the seek bar maximum
						// to duration × 1000, and the service's positions drive its progress.
						if (audioCacheService.isCached(item.uri)) {
							// File has been downloaded. Play it from the cache
							intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
							// Pass the type of player to be started
							intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
							// Pass the seek point
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);

							// Remember the seek point for this file
							audioCacheService.setProgress(item.uri, seekPosition);

							// Shows PLAYING by default, or STREAMING if the service is already on
							// this file and still streaming it.
							CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
								boolean isPlaying = audioService.isStreaming();
								if (isPlaying) cacheState = CacheItem.CacheState.STREAMING;
							}
							updateStatusText(cacheState);

							startAndBind(intent);
						} else {
							if (playerType == PlayerType.STREAM) {
								// Not downloaded, so stream
								intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
								// Pass the type of player to be started
								intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
								// Pass the seek point
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);

								// Remember the seek point for this file
								audioCacheService.setProgress(item.uri, seekPosition);

								// The mirror of the cached case: shows STREAMING unless the
								// service is already on this file and playing it locally.
								CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
									boolean isPlaying = audioService.isPlayingLocalFile();
									if (isPlaying) cacheState = CacheItem.CacheState.PLAYING;
								}
								updateStatusText(cacheState);

								startAndBind(intent);
							} else if (isDownloadable(item.uri)) {
								String url = item.uri;
								if (url != null && url.length() > 0) {
									if (NetworkPolicy.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// A false return means the cache service did not start the
										// download, and the user gets a toast.
										if (!audioCacheService.download(url, true)) {
											Toast.makeText(Podcast30481_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(Podcast30481_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// Remote, non-live items cannot play at all without the cache service.
						Toast.makeText(Podcast30481_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}

				// Local and asset items skip the cache checks; their position is saved only if the
				// cache service happens to be bound.
				if (startService) {
					// Start playback
					intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					// Pass the type of player to be started
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					// Pass the seek point
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);

					// Remember the seek point for this file
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}

					updateStatusText(CacheItem.CacheState.PLAYING);

					startAndBind(intent);
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. The surrounding controls view gets the
	 * matching listener, so tapping anywhere on it does the same as the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (controlsView == null) controlsView = findViewById(R.id.buttons);
		if (controlsView != null) controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound, so callers hide download options until it connects.
	 */
	private boolean isDownloadable(String fileName) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(fileName);
			result = state != CacheItem.CacheState.QUEUED
					&& state != CacheItem.CacheState.DOWNLOADING
					&& state != CacheItem.CacheState.DOWNLOADED
					&& state != CacheItem.CacheState.PLAYING;
		}
		return result;
	}

	/**
	 * Shows the episode at trackIndex and makes it current. An index with no item in the playlist
	 * changes nothing, including this.trackIndex. After the text fields, it restores the saved
	 * position, refreshes the menu items and then syncs with the service, so live service state
	 * overrides the saved values.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;

				String pubDate = "";
				if (item.date != null && item.date.length() > 0) {
					Date rssDate = DateParser.parse(item.date);
					Date now = new Date();
					if (rssDate != null) {
						// Publication date as a relative span with minute resolution and
						// abbreviated units. A date the parser rejects is shown as its raw string,
						// and an empty date hides the row.
						pubDate = DateUtils.getRelativeTimeSpanString(rssDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						pubDate = item.date;
					}
				}

				TextView theTextView = (TextView) findViewById(R.id.title_text);
				if (theTextView != null) theTextView.setText(title);

				theTextView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shows a 1-based position: trackIndex 0 in a 12-item playlist gives the
					// arguments 1 and 12.
					String trackText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
					if (theTextView != null) {
						theTextView.setText(trackText);
						theTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (theTextView != null) theTextView.setVisibility(View.GONE);
				}

				theTextView = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (theTextView != null) {
						theTextView.setText(pubDate);
						theTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (theTextView != null) theTextView.setVisibility(View.GONE);
				}

				theTextView = (TextView) findViewById(R.id.description_text);
				if (theTextView != null) {
					theTextView.setText(description == null ? getString(R.string.no_description) : description);
				}

				theTextView = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (theTextView != null) theTextView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (theTextView != null) theTextView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				updateStatusForFile(item.uri);
				// The download bar is hidden unless this file is downloading; PROGRESS broadcasts
				// show it again.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The item's duration is in seconds, and the seek bar works in milliseconds: 1800
				// s gives a maximum of 1,800,000. A zero or negative duration leaves the previous
				// total and maximum in place.
				int duration = item.duration;
				if (duration > 0) {
					String totalTime = FormatUtils.formatDuration(duration);
					setTotalTime(totalTime);

					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}

				restoreDownloadProgress(item.uri);

				updateGoToTrackVisibility();

				updateDownloadMenuItems();

				syncWithService();

				getActivityTitleForAnalytics();
				// The event label uses the podcast title found through podcastId, and the item
				// title is the value.
				Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the service holds this playlist by isSamePlaylist, whatever track or playback
	 * state it is in.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playing;
	}

	private boolean isDownloading(String fileName) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(fileName);
			result = (state == CacheItem.CacheState.DOWNLOADING);
		}
		return result;
	}

	/**
	 * True when the shown episode is the playlist's current item.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String fileName) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(fileName);
			result = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
		}
		return result;
	}

	/**
	 * The button plays in the preferred mode and logs a play event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast30481");
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * True when the service holds this playlist and sits on the shown track; the playback state is
	 * not checked, so this is also true when paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
		return result;
	}

	/**
	 * A null or empty URL never matches, so broadcasts with a missing file extra are ignored even
	 * when nothing is shown and getCurrentFileUrl returns "".
	 */
	private boolean isCurrentFile(String fileFromUrl) {
		boolean result = false;
		if (fileFromUrl != null && fileFromUrl.length() > 0) {
			if (fileFromUrl.equals(getCurrentFileUrl())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * NONE doubles as the answer when the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String fileName) {
		CacheItem.CacheState result = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			result = audioCacheService.getStatus(fileName);
		}
		return result;
	}

	/**
	 * Pauses only when the service is on the shown track. The cache is marked PAUSED before the
	 * PAUSE intent is sent, so a status read before the service's broadcast arrives already shows
	 * the pause.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			int currentTrackIndex = audioService.trackIndex;
			boolean isSameTrack = playlist.isSamePlaylist(currentPlaylist) && currentTrackIndex == trackIndex;
			if (isSameTrack) {
				// Same track. Update the cache to show the current state
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}

				Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Position in milliseconds from the seek bar, or 0 when the view is missing.
	 */
	private int getSeekPosition() {
		int pos = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) pos = seekBar.getProgress();
		return pos;
	}

	/**
	 * Writes a free-form message to the status line, such as a byte count or an error, bypassing
	 * the state labels.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(message);
	}

	/**
	 * Handles cache broadcasts. Each branch returns after handling its action, and apart from
	 * LOADED they act only when the URI extra matches the shown episode's file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When either cache file this activity loads has finished loading, cached states may
			// have changed, so the menu is recomputed.
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (cacheFileName != null &&
						(cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast30481_cache.dat"))) {
					updateDownloadMenuItems();
				}
				return;
			}

			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUriStr = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUriStr != null && fromUriStr.length() > 0) {
					if (fromUriStr.equals(getCurrentFileUrl())) {
						// Download may have started, so update the menu
						updateDownloadMenuItems();
					}
				}
				return;
			}

			// A finished download and an already-cached file are handled the same way: the
			// progress bar is hidden, the menu refreshed and DOWNLOADED shown and stored.
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						updateStatusText(CacheItem.CacheState.DOWNLOADED);

						// Store the state, along with the playback position if known
						if (audioCacheService != null && playlist != null) {
							// -1 marks the position as unknown, for example when the audio service
							// is unbound or on another track. In that case only the state is stored and the saved
							// position is kept.
							int position = -1;
							if (isPlayingCurrentTrack()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setStatusProgress(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
				return;
			}

			// Shows a "deleted" message for 4.5 seconds. The message is then replaced by the
			// service's playing or paused state, or by the file's cache state when the service is
			// stopped or unbound.
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Set the status text back to the previous value
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.CacheState.PAUSED);
										} else {
											// Must be stopped
											if (audioCacheService != null) {
												CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFileUrl());
												updateStatusText(cacheState);
											}
										}
									} else {
										// Not playing. Set to current status
										if (audioCacheService != null) {
											CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFileUrl());
											updateStatusText(cacheState);
										}
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast30481_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
				return;
			}

			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}

						updateDownloadMenuItems();
					}
				}
				return;
			}

			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					// Handle if it's the current file
					if (fileName.equals(getCurrentFileUrl())) {
						String status = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
						if (status != null) {
							// valueOf needs the extra to be the exact name of a CacheState
							// constant; any other string throws IllegalArgumentException.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
							updateStatusText(cacheState);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles audio service broadcasts for state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");

				int playType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

				// Reacts only when the broadcast is about the shown episode: player type 2, the
				// playlist's current index equals trackIndex, and the broadcast item matches the
				// current item. Any other state broadcast shows this episode as not playing.
				if (playType == 2 && playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {

					// As with cache states, the extra must name an exact PlaybackState constant.
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);

					if (audioState == AudioService.PlaybackState.Playing) {
						updateSeekBarFromService();
						startBlink();

						updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					} else if (audioState == AudioService.PlaybackState.Paused) {
						stopBlink();
						updateStatusText(CacheItem.CacheState.PAUSED);
					} else if (audioState == AudioService.PlaybackState.Stopped) {
						// Stopped resets the position to zero and starts blinking, as
						// syncWithService does for the same state.
						resetSeekBar();

						startBlink();
						updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					} else if (audioState == AudioService.PlaybackState.Preparing) {
						startBlink();

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							// Remote files that are not cached need buffering
							if (currentItem != null && currentItem.isRemote()
									&& (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// Update visibility of goto current item
					if (audioState == AudioService.PlaybackState.Playing) {
						// Refreshed only on Playing, since that is when the service's playlist and
						// current index have settled.
						updateGoToTrackVisibility();
					}
				} else {
					// The service is playing something else; show this episode as not playing
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}

			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates carry milliseconds. They move the seek bar and label and are
				// also stored in the cache, so the last heard position survives unbinding.
				String fileFromUrl = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (isCurrentFile(fileFromUrl)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						String time = FormatUtils.formatDurationMillis(seekPosition);
						setCurrentTime(time);
					}

					// Update the position of the current item in the cache
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileFromUrl, seekPosition);
					}
				}

			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while it plays this playlist. A
				// missing index arrives as -1, which showTrack ignores unless the playlist has an
				// item at that index.
				int newIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts about progress, cancellation and errors for the shown
	 * episode's file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUriStr = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUriStr != null && fromUriStr.length() > 0) {
					// First check to see if the broadcast relates to the current file
					if (fromUriStr.equals(getCurrentFileUrl())) {
						long totalBytes = 0, progressBytes = 0;

						progressBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
						totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
						// With a known total the bar shows bytes: 5,000,000 of 20,000,000 sets max
						// 20,000,000 and progress 5,000,000 and stays visible, and it hides once
						// progress reaches the total. toIntChecked narrows the longs because
						// ProgressBar takes int values.
						if (totalBytes > 0) {
							String message = FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);

							int totalProgress = FormatUtils.toIntChecked(progressBytes);
							int totalSize = FormatUtils.toIntChecked(totalBytes);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(totalSize);
								downloadProgress.setProgress(totalProgress);
								downloadProgress.setVisibility(totalProgress < totalSize ? View.VISIBLE : View.GONE);
							}
						} else {
							// With an unknown total, only the bytes received so far appear in the
							// status line, and the bar is left as it was.
							String message = FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}

						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUriStr = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUriStr != null && fromUriStr.length() > 0) {
					if (fromUriStr.equals(getCurrentFileUrl())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUriStr = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUriStr != null && fromUriStr.length() > 0) {
					if (fromUriStr.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Does nothing while the cache service is unbound; cacheConnection calls it again once it
	 * connects.
	 */
	private void updateStatusForFile(String fileName) {
		// Get the current state
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);
			updateStatusText(cacheState);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Restores the playback position, in milliseconds, that the cache holds for the file. Zero or
	 * a negative value leaves the seek bar and label untouched.
	 */
	private void restoreDownloadProgress(String fileName) {
		if (audioCacheService != null) {
			int downloadProgress = audioCacheService.getProgress(fileName);
			if (downloadProgress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(downloadProgress);
					String time = FormatUtils.formatDurationMillis(downloadProgress);
					setCurrentTime(time);
				}
			}
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service is bound, an episode is shown,
	 * the service holds this playlist and the shown episode is not the playlist's current one. The
	 * menu is invalidated only when visibility actually changes.
	 */
	private void updateGoToTrackVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean setNewVisibleState = false;
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			if (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack()) {
				setNewVisibleState = true;
			}

			if (isVisible != setNewVisibleState) {
				gotoCurrentTrackItem.setVisible(setNewVisibleState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(totalTime);
	}

	/**
	 * Returns the shown episode's URI, the key used to match broadcasts and cache entries, or ""
	 * when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileUrl() {
		String fileName = "";
		if (playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null) fileName = playlistItem.uri;
		}
		return fileName;
	}

	/**
	 * canDownload is true only for a remote item the cache does not hold. Each cached menu item is
	 * compared with its new visibility, and the menu is invalidated once, only if something
	 * changed, so frequent progress broadcasts do not rebuild it every time.
	 */
	private void updateDownloadMenuItems() {
		boolean updateMenu = false;
		String fileName = null;
		boolean canDownload = false;
		if (audioCacheService != null && playlist != null) {
			fileName = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()) {
				boolean isDownloaded = audioCacheService.isCached(fileName);
				canDownload = !isDownloaded;
			}
		}

		if (downloadItem != null) {
			boolean setVisible = downloadItem.isVisible();
			boolean visible = canDownload && isDownloadable(fileName);
			if (setVisible != visible) {
				downloadItem.setVisible(visible);
				updateMenu = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean setVisible = cancelDownloadItem.isVisible();
			boolean visible = canDownload && isDownloading(fileName);
			if (setVisible != visible) {
				cancelDownloadItem.setVisible(visible);
				updateMenu = true;
			}
		}

		if (deleteItem != null) {
			boolean setVisible = deleteItem.isVisible();
			boolean visible = canDownload && audioCacheService.isCached(getCurrentFileUrl());
			if (setVisible != visible) {
				deleteItem.setVisible(visible);
				updateMenu = true;
			}
		}

		if (updateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(currentTime);
	}

	/**
	 * Mirrors the service's playback state into the buttons, seek bar, blinker and status line; it
	 * does nothing while the service is unbound.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			// Synchronise the state with the service
			AudioService.PlaybackState serviceState = audioService.getPlaybackState();
			if (serviceState == AudioService.PlaybackState.Playing) {
				updateSeekBarFromService();
				startBlink();

				CacheItem.CacheState resolvedState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
				updateStatusText(resolvedState);
			} else if (serviceState == AudioService.PlaybackState.Paused) {
				stopBlink();
				updateStatusText(CacheItem.CacheState.PAUSED);
			} else if (serviceState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();

				startBlink();

				CacheItem.CacheState resolvedState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
				updateStatusText(resolvedState);
			} else if (serviceState == AudioService.PlaybackState.Preparing) {
				startBlink();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							// Buffering is shown only for remote items that must be fetched,
							// meaning the cache service is unbound or does not hold the file.
							if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again if onStop cleared it, then shows zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Always looks up the seek bar again and caches it. When the service is prepared on the shown
	 * track, it shows the service's duration and position and starts the one-second updater while
	 * playing. Otherwise it shows the position saved in the cache. Each call installs a new change
	 * listener, replacing the previous one.
	 */
	private void updateSeekBarFromService() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean currentTrack = currentPlaylist && audioService.trackIndex == trackIndex;

			// The service is handling this episode
			if (audioService.isPrepared() && currentTrack) {
				seekBar.setMax(audioService.getDuration());

				int progress = audioService.getPosition();

				String currentTimeStr = "0:00";
				// A position of 0 or less shows "0:00" instead of a formatted time.
				if (progress > 0) {
					// Set the progress and adjust the label
					seekBar.setProgress(progress);
					currentTimeStr = FormatUtils.formatDurationMillis(progress);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTimeStr);

				String duration = "0:00";
				int durationInt = audioService.getDuration();
				if (durationInt > 0) {
					duration = FormatUtils.formatDurationMillis(durationInt);
				}
				setTotalTime(duration);

				// Keep the seek bar updated while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Get position from cache if available
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getProgress(item.uri);
					String time = "0:00";
					if (position > 0) {
						seekBar.setProgress(position);
						time = FormatUtils.formatDurationMillis(position);
					} else {
						// Reset seek bar
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user count, so setProgress calls from the updater and
					// receivers do not seek the player back.
					if (fromUser) {
						if (audioService == null) return;
						int progressInMs = progress;

						boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrack = currentPlaylist && audioService.trackIndex == trackIndex;
						// The service seeks only when it is on the shown track. In any other case
						// the new position is just shown and saved, and playWithMode later sends
						// it as the start point.
						if (currentPlaylist && currentTrack) {
							audioService.seekTo(progressInMs);
						}

						String prgText = FormatUtils.formatDurationMillis(progressInMs);
						setCurrentTime(prgText);

						// Update the position stored in the cache
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progressInMs);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button appears only when the service is playing the shown track; in any
			// other case the play button is shown.
			boolean isPlaying = audioService.isPlaying() && currentPlaylist && currentTrack;
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void stopBlink() {
		if (blinker != null) blinker.stop();
	}

	/**
	 * Needs the time label to be looked up already. The label is made visible at once, so blinking
	 * starts from a shown state.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the seek bar from the service every 1000 ms. It reschedules itself only while
	 * playing, so a pause gives one last update and then the loop ends. Position is applied only
	 * when the service is on the shown track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentTrack = currentPlaylist && audioService.trackIndex == trackIndex;
				if (currentTrack) {
					// Get the updated position
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						String currentTime = FormatUtils.formatDurationMillis(pos);
						setCurrentTime(currentTime);
					} else {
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Window colours are left to the base class's defaults.
		return false;
	}

	@Override
	protected void setContentView() {
		// The episode screen layout, including the music controls stub inflated in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable when the navigation checker accepts this activity
		// with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30481_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A colour of -1 means the swatch gave no background, which is then left unchanged. The text
	 * colour is passed on, and applyColorScheme treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);

			LinearLayout heading = (LinearLayout) findViewById(R.id.episode_header);
			if (heading != null) heading.setBackgroundColor(toolbarColor);
		}
		applyColorScheme(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30481_activity_title);

		// The stub is swapped for the episode controls; with NO_ID the inflated view keeps the id
		// from its own layout. If nothing is inflated, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The buttons and their container also open the context menu on a long press.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null) controlsView = findViewById(R.id.buttons);
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		if (podcastId == -1) {
			podcastId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast30481");
		}

		if (savedInstanceState != null) {
			// Restores the shown index; onStart shows it once the playlist is available.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int episodeIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// The playlist comes from the manager that loaded the podcast feed, and the
				// episode index from the launching intent.
				playlist = Podcast30481_PlaylistManager.getLoadedPlaylist();
				showTrack(episodeIndex);
			}
		}

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Applies the theme colours until onToolbarSwatchReady supplies swatch colours.
		applyColorScheme(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Saved so a recreated activity shows the same episode.
		savedState.putInt("Track", trackIndex);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this instance for a new episode. A newer playlist from the manager replaces the
	 * current one, and an intent without TRACK_INDEX keeps the shown episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist candidatePlaylist = Podcast30481_PlaylistManager.getLoadedPlaylist();
			if (candidatePlaylist != null) {
				playlist = candidatePlaylist;
			}

			int episodeIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (episodeIndex != -1) showTrack(episodeIndex);
		}
	}

	/**
	 * Runs in this order: choose the playlist and episode, read the play mode, bind the audio
	 * service without starting it, start and bind the cache service, register receivers, then set
	 * the initial seek bar.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			// Try to restore from the playlist manager
			playlist = Podcast30481_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				// Look for a specific intent
				Intent intent = getIntent();
				if (intent != null) {
					int episodeIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (episodeIndex != -1) {
						showTrack(episodeIndex);
					}
				}
			}
		}

		// Read on every start, so a change in preferences applies when returning to this screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the AudioService
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start then bind to AudioCacheService
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// Starting the cache service before binding keeps it running when this activity
			// unbinds, so downloads continue; BIND_IMPORTANT raises its priority while bound.
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

		} else if (cacheServiceBound) {
			// Make sure the caches are loaded
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast30481_cache.dat");
			}
		}

		// Registered only when null. onStop unregisters and clears each receiver, so every start
		// registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		// Broadcasts relating to cache events
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Initial UI setting
		updateSeekBarFromService();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before unbinding, while audioCacheService still refers to the service.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind from the service
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are cleared so they are looked up again on the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onBackPressed() {
		// The activity is finished explicitly before the default back handling.
		finish();
		super.onBackPressed();
	}

	/**
	 * Builds a long-press menu from the cache and service state; without both the cache service
	 * and a playlist, only the header is set. Item ids 11 to 19 match the cases in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// canDownload marks a remote item the cache does not hold yet.
		if (audioCacheService != null && playlist != null) {
			boolean canDownload = false;

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()) {
				boolean isDownloaded = audioCacheService.isCached(getCurrentFileUrl());
				if (!isDownloaded) canDownload = true;
			}

			if (canDownload) {
				if (isDownloadable(getCurrentFileUrl())) {
					if (downloadEnabled) {
						// Download and play
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						// Download
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = false;
				String fileName = getCurrentFileUrl();
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getStatus(fileName);
					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					canStream = state != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING
							&& state != CacheItem.CacheState.PAUSED;
				}

				if (canStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}

				// isPlayingCurrentTrack is checked first, so audioService is non-null before
				// isPlaying is called.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Not downloadable
				if (audioService == null) {
					// Stateless. Just offer to play
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// Stateful
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentFileUrl())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases that return true skip the analytics event. Play, stream and a started
	 * download-and-play break out of the switch and log a play event at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Rewind
			case 18:
				// Rewinds whichever track the service is on in this playlist, and stores position
				// 0 for the playlist's current item. The seek bar is reset only if that track is
				// the shown one.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					// Update the position of the current item in the cache
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress(current.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// Download
			case 12: {
				// When the cache service is unbound, the same download request goes to it as an
				// intent, and startService creates it if needed.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;

			// Cancel download
			case 13: {
				if (audioCacheService != null) {
					// Cancelling needs the bound service; unbound, the selection does nothing.
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
			}
			return true;

			// Download and play
			case 11: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						int intentId = RequestCodes.next();
						// The pending intent is passed with the download as its autoplay target,
						// both in the direct call and in the intent fallback.
						PendingIntent intent = Podcast30481.createPlayPendingIntent(this, playlist, trackIndex, item2.title, intentId);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFileUrl(), false, true, intent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}
						break;
					}
				}
			}
			return true;

			// Delete
			case 19: {
				if (audioCacheService != null) {
					// Delete follows the same pattern: a direct call when bound, otherwise a
					// DELETE intent.
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}
			}
			return true;

			// Play
			case 15:
				// Play uses the preferred mode, while Stream forces streaming regardless of that
				// preference.
				playWithMode(playMode);
				break;

			// Stream
			case 14:
				playWithMode(PlayerType.STREAM);
				break;

			// Pause
			case 16: {
				// Pause applies only when the service is on the shown track.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
			}
			return true;

			// Stop
			case 17: {
				// Stop applies to whatever track the service is playing from this playlist.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);

					// Will stop and bring onscreen controls back to the Play state
					startService(intent);
				}
			}
			return true;

			default:
				return super.onContextItemSelected(item);
		}

		// The analytics title lookup runs before the play event is logged.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast30481");
		return true;
	}

	/**
	 * Recomputes the go-to-current-track and download items each time the menu is prepared; the
	 * download items are hidden unless downloads are enabled and both the cache service and a
	 * playlist are present.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu items are initialized in onCreateOptionsMenu
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				// The go-to item shows only while the service holds this playlist and its current
				// index is set and differs from the shown one.
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentTrack = playlist.getCurrentIndex();
				// Only make the item visible if playing something relevant
				gotoCurrentTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				// Not playing anything. Hide the item
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileUrl();
			boolean canDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()) {
				boolean isDownloaded = audioCacheService.isCached(fileName);
				if (!isDownloaded) {
					canDownload = true;
				}
			}

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(fileName));
			}

			if (cancelDownloadItem != null) {
				// Cancel is offered while the file is queued as well as while it is downloading.
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(canDownload && audioCacheService.isCached(getCurrentFileUrl()));
			}
		} else {
			// Not visible on menu
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Caches the menu items for the visibility updaters. Share is kept as an always-visible
		// action only when showShare is set, and removed otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The superclass adds its own items to the inflated menu.
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.download: {
				if (audioCacheService != null) {
					// Same paths as the context menu's download item: a direct call when bound, an
					// intent otherwise.
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;

			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
			}
			return true;

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}
			}
			return true;

			case R.id.rewind: {
				// Same behaviour as the context menu's rewind.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					// Update the position of the current item in the cache
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress(current.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

			case R.id.stop:
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			// Jumps to the playlist's current item. A toast explains why when there is no playlist
			// or no current index.
			case R.id.goto_current_track:
				int errorMessage = -1;
				if (playlist != null) {
					// This local shadows the field; showTrack updates the field.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
						return true;
					} else {
						errorMessage = R.string.no_current_track;
					}
				} else {
					errorMessage = R.string.error_no_playlist;
				}
				if (errorMessage != -1) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
				return true;

			// Builds the shared text: the activity title without a playlist, an empty string with
			// no item, otherwise the title, parenthesised artist, album and parsed date, then the
			// URI. For example, a title "Ep 5" with album "News" and a parseable date gives "Ep 5
			// (News, <date>) <uri>".
			case R.id.share:
				// Use the default application title
				String message = getTitle().toString();

				if (playlist != null) {
					message = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						message = audioItem.title;

						String artist = audioItem.artist;
						String category = audioItem.album;
						String rssDate = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasCategory = category != null && category.length() > 0;
						boolean hasDate = rssDate != null && rssDate.length() > 0;
						if (hasArtist || hasCategory || hasDate) {
							message += " (";
							if (hasArtist) {
								message += artist;
								if (hasCategory) message += ", " + category;
								if (hasDate) {
									Date date = DateParser.parse(rssDate);
									if (date != null) {
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasCategory) {
								message += category;
								if (hasDate) {
									Date date = DateParser.parse(rssDate);
									if (date != null) {
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(rssDate);
								if (date != null) {
									message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						}
						message += " ";
						message += audioItem.uri;
					}
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The built message is wrapped in the "listening to" string and offered to any app
				// that accepts plain text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(shareIntent);
				return true;

			case R.id.preferences:
				// Opens the podcast preferences; the play mode chosen there is read again in
				// onStart.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
