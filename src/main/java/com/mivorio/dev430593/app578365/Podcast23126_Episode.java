/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel, delete or share it. onStart binds an audio playback service and an
 * audio cache service and onStop unbinds both, so every call into them first checks for a null
 * reference. trackIndex picks the shown item in playlist; showTrack sets it and refreshes the
 * title, date, description, seek bar, status text and menu items from that item. Three local
 * broadcast receivers live from onStart to onStop and pass playback state, seek position, download
 * progress and cache changes to the same view helpers, acting only on broadcasts for the shown
 * track's URI.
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

public class Podcast23126_Episode extends MivorioActivity
{
	/**
	 * Read by onCreateContextMenu and onPrepareOptionsMenu to gate the download entries; while it
	 * is false both hide them, and it is static, so every instance shares one value.
	 */
	private static boolean downloadAllowed;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the key "material".
	 */
	private static MivorioActivity.NavigationChecker parentAccessChecker = new MivorioActivity.NavigationChecker();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast23126_activity_title);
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
	 * -1 marks "not looked up yet"; onCreate fills it once from ActivityHelper.findActivityIndex,
	 * and showTrack passes it to ActivityHelper.getActivityTitle to build the analytics category.
	 */
	int accentColor = -1;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return true;	}

	@Override
	protected boolean isParentReachable()
	{
		return parentAccessChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Context-menu item IDs, all distinct; onContextItemSelected switches on them, and addMenuItem
	 * uses them to find an entry that was already added.
	 */
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_DELETE = 19;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_REPLAY = 18;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;

	/**
	 * Adds an entry only when no item with that id exists yet. onCreateContextMenu can reach PAUSE
	 * or STOP from more than one condition, and this keeps each to a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		MenuItem item = menu.findItem(id);
		if (item == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * Index of the shown item in playlist; -1 means none. showTrack sets it only after it finds an
	 * item at the index, onSaveInstanceState stores it under "Track", and onCreate reads it back.
	 */
	private int trackIndex = -1;

	/**
	 * Swatch color from onToolbarSwatchReady; it becomes the background of the controls and the
	 * episode header.
	 */
	private int toolbarColor;

	/**
	 * Only STREAM, PLAY and a DOWNLOAD_AND_PLAY that finds its item leave the switch with break
	 * and reach the analytics event at the end; every other case returns true at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		PlayerType playerType;

		switch (item.getItemId())
		{
			case MENU_ITEM_STREAM:
				playerType = PlayerType.STREAM;
				startPlayback(playerType);
				break;

			case MENU_ITEM_PLAY:
				// PLAY uses the playerType field, which onStart loads from PodcastPreferences;
				// STREAM always passes PlayerType.STREAM, whatever that preference says.
				playerType = this.playerType;
				startPlayback(playerType);
				break;

			case MENU_ITEM_PAUSE:
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;

			case MENU_ITEM_STOP:
				// STOP is ignored unless the service holds the playlist shown here; the stop is
				// sent as an intent to the service, not as a direct call.
				if (!isPlayingCurrentPlaylist())
					return true;

				intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
				return true;

			case MENU_ITEM_REPLAY:
				if (!isPlayingCurrentPlaylist())
					return true;

				// isPlayingCurrentPlaylist has just shown audioService is non-null. The saved
				// progress reset below belongs to the playlist's current item, which may differ
				// from the item at trackIndex.
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}

				// The seek bar and time text are reset only when the service is on the shown
				// track, so the view of another track keeps its position.
				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;

			case MENU_ITEM_DELETE:
				// With a bound cache service the delete is a direct call; otherwise an intent
				// carrying the URI in FROM_URI starts the service so the request still reaches it.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;

			case MENU_ITEM_DOWNLOAD:
				if (audioCacheService != null)
				{
					// The intent path below sends AUTOPLAY false; the direct call passes false as
					// its second argument.
					audioCacheService.download(getCurrentUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case MENU_ITEM_DOWNLOAD_AND_PLAY:
				// Needs both a playlist and an item at trackIndex; without them it returns true
				// and records no Play event.
				if (playlist != null && playlist.getItem(this.trackIndex) != null)
				{
					AudioItem audioItem = playlist.getItem(this.trackIndex);
					// A fresh request code from RequestCodes.next serves as the notification id
					// and the PendingIntent request code. Android matches PendingIntents on
					// request code and intent, so each download gets its own autoplay intent.
					int notificationId = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast23126.buildPlayPendingIntent(this, playlist, this.trackIndex,
							audioItem.title, notificationId);
					if (audioCacheService != null)
					{
						// Passes the autoplay PendingIntent to the cache service; the fallback
						// intent carries the same intent in AUTOPLAY_INTENT, with AUTOPLAY set to
						// true.
						audioCacheService.downloadFile(getCurrentUrl(), false, true,
								autoPlayIntent);
					}
					else
					{
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					break;
				}
				return true;

			case MENU_ITEM_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		// Records a Play event for stream, play and download-and-play, the three choices that
		// break out of the switch.
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast23126");
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, and
	 * trackIndex is restored before onStart, which shows the track once a playlist exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set here because onStart registers all three receivers through this manager and onStop
		// removes them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast23126_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID makes the inflated view keep the id it has in episode_controls instead of
			// taking one from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);

			View inflated = musicControlsStub.inflate();
			if (inflated == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each view lookup is lazy. The same fields are filled again by updatePlayButtons, so
		// whichever runs first does the lookup.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the menu that
			// onCreateContextMenu builds.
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
			registerForContextMenu(buttonsView);

		// findActivityIndex runs once per instance; after that the value is no longer -1 and the
		// lookup is skipped.
		if (accentColor == -1)
			accentColor = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast23126");

		if (savedInstanceState != null)
		{
			// The saved index is restored even when playlist is still null; onStart then shows
			// that track once it has a playlist.
			this.trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// A missing TRACK_INDEX extra gives -1. The playlist is replaced from
				// Podcast23126_PlaylistManager before the track is shown, so the index refers to
				// that playlist.
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast23126_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		// While this screen is in front, the hardware volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to take the tint from the toolbar theme attribute;
		// onToolbarSwatchReady can later apply a swatch-based tint.
		applyToolbarColor(-1);
	}

	/**
	 * Builds entries from the cache state of the shown item. Local, non-remote or already cached
	 * items get play, pause and stop. Remote items not yet cached get download, cancel, stream,
	 * pause and stop. Replay and delete can be added in either case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist, the menu has only its header, because every
		// later check needs both.
		if (audioCacheService == null || playlist == null)
			return;

		AudioItem item = playlist.getItem(this.trackIndex);
		// An item counts as not downloadable when it is missing, not remote, or already in the
		// cache for the current URL.
		if (item == null || !item.isRemote() || audioCacheService.isCached(getCurrentUrl()))
		{
			// This track is not downloadable
			if (audioService == null)
			{
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// PLAY appears unless the shown track is both loaded and playing; PAUSE appears
				// only when it is; STOP also appears while it is paused.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		else
		{
			// This track is downloadable, show download options.
			if (downloadAllowed && canDownload(getCurrentUrl()))
			{
				addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
			}
			// Cancel is offered while the URL is QUEUED or DOWNLOADING.
			if (isQueuedOrDownloading(getCurrentUrl()))
			{
				addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			if (canStream(getCurrentUrl()))
			{
				addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying())
			{
				addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Replay is offered whenever the seek bar is past 0, including a position restored from
		// the cache with nothing playing.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, MENU_ITEM_REPLAY, R.string.audio_context_menu_rewind);
		}

		// audioCacheService was checked above, so this call is reached only with a bound cache
		// service.
		if (audioCacheService.isCached(getCurrentUrl()))
		{
			addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to four items so onPrepareOptionsMenu and updateMenuVisibility can show or
	 * hide them later without the Menu object.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// shareMenuVisible starts true; when it is set, share is pinned to the action bar with its
		// icon, and otherwise it is removed from the inflated menu.
		if (shareMenuVisible)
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

	/**
	 * Loads the banner into the same contentAdLayout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Handles a new launch that reaches this same instance.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras.
			setIntent(intent);
			Playlist p = Podcast23126_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only when the manager has one, so a null from the manager
			// keeps the current playlist.
			if (p != null)
				playlist = p;

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			// The track changes only when the new intent names one; otherwise the shown track
			// stays.
			if (track != -1)
				showTrack(track);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		Intent intent;

		switch (item.getItemId())
		{
			// Jumps to the playlist's own current index. The toast says whether there is no
			// playlist or just no current track.
			case R.id.goto_current_track:
				int idx = -1;
				if (playlist != null)
					idx = playlist.getCurrentIndex();

				if (idx != -1)
				{
					showTrack(idx);
				}
				else
				{
					int msg = playlist == null ? R.string.error_no_playlist : R.string.no_current_track;
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Same steps as the REPLAY context item: seek the service to 0, clear the saved
			// progress of the current item, then reset the views if the shown track is loaded.
			case R.id.rewind:
				if (!isPlayingCurrentPlaylist())
					return true;

				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;

			// The stop intent is sent only when the service holds this playlist.
			case R.id.stop:
				if (isPlayingCurrentPlaylist())
				{
					intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;

			// Builds "title (author, source, date) uri", leaving out the parts that are absent.
			// Example: title T, author A, source S and a date DateParser cannot read gives "T (A,
			// S) U", where U is the item's URI.
			case R.id.share:
				// Falls back to the activity title only when there is no playlist; with a playlist
				// but no item at trackIndex, the empty episode string is shared instead.
				String listeningTo = getTitle().toString();
				String episode = "";
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(this.trackIndex);
					if (audioItem != null)
					{
						episode = audioItem.title;
						String author = audioItem.artist;
						String source = audioItem.album;
						String date = audioItem.date;
						boolean haveAuthor = author != null && author.length() > 0;
						boolean haveSource = source != null && source.length() > 0;
						boolean haveDate = date != null && date.length() > 0;

						if (haveAuthor || haveSource || haveDate)
						{
							episode += " (";
							if (haveAuthor)
							{
								episode += author;
								if (haveSource)
									episode += ", " + source;
								if (haveDate)
								{
									// A date that DateParser returns null for is left out of the
									// text, not shown raw.
									Date dt = DateParser.parse(date);
									if (dt != null)
										episode += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (haveSource)
							{
								episode += source;
								if (haveDate)
								{
									Date dt = DateParser.parse(date);
									if (dt != null)
										episode += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (haveDate)
							{
								Date dt = DateParser.parse(date);
								if (dt != null)
									episode += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							episode += ")";
						}
						episode += " " + audioItem.uri;
					}
					listeningTo = episode;
				}
				// ACTION_SEND with text/plain lets the user pick any app that accepts text; the
				// message is the listening_to resource formatted with the built text.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
				startActivity(intent);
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

	/**
	 * Called before the options menu is shown, including after every supportInvalidateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// Go-to-current is shown when the service holds this playlist, the playlist has a
				// current index, and that index is not the shown track.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// All three download items are hidden unless downloads are allowed, the cache service is
		// bound and there is a playlist.
		if (downloadAllowed && audioCacheService != null && playlist != null)
		{
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(this.trackIndex);
			// Not downloadable when there is no item, the item is local, or the URL is already
			// cached.
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(url);

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(url));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));

			if (deleteItem != null)
				deleteItem.setVisible(isDownloadable && audioCacheService.isCached(getCurrentUrl()));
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

	/**
	 * Stores the shown index under "Track"; onCreate reads it back under the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", this.trackIndex);
	}

	/**
	 * Order: load the playlist, show the saved or requested track, read the default play mode,
	 * bind both services, register the receivers, then sync the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// Keeps a playlist already set by onNewIntent or an earlier start, and otherwise takes the
		// manager's current one.
		if (playlist == null)
			playlist = Podcast23126_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			// A saved or already shown index wins over the TRACK_INDEX extra of the launching
			// intent.
			if (this.trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int id = intent.getIntExtra("TRACK_INDEX", -1);
					if (id != -1)
						showTrack(id);
				}
			}
		}

		// Reloaded on every start, so a play-mode change made in PodcastPreferences applies when
		// the user comes back.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The requested flag stops a second bindService while the first is still waiting for
		// onServiceConnected; onStop clears both flags.
		if (!audioServiceConnected && !audioServiceStartRequested)
		{
			audioServiceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBindRequested)
		{
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it; BIND_IMPORTANT raises its priority while the screen is bound.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast23126_cache.dat");
		}

		// Each receiver is created and registered only if onStop has cleared it, so a start never
		// registers one twice.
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

		// Returns early while audioService is null; onServiceConnected calls it again once the
		// service arrives.
		updateSeekBar();
	}

	/**
	 * Releases everything onStart set up, so the next onStart rebinds and re-registers from
	 * scratch.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Runs before audioCacheService is set to null below, so the save request can still use
		// the bound service.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioServiceConnected || audioServiceStartRequested)
		{
			// Unbinds only when a bind was requested, because unbindService on a connection that
			// was never bound throws IllegalArgumentException.
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceStartRequested = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBindRequested)
		{
			unbindService(cacheServiceConnection);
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

		// Cleared so later lookups find the views again after a restart instead of using the old
		// references.
		statusTextView = null;
		seekBar = null;
	}

	/**
	 * Shared with the playback service: onServiceConnected may replace it with the service's own
	 * instance when both are the same playlist.
	 */
	private Playlist playlist = null;
	/**
	 * Default mode until onStart loads the preference; startPlayback streams an uncached remote
	 * item only in STREAM mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts playback in the preferred mode and records a Play event; updatePlayButtons also sets
	 * it on the buttons area.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23126");
		}
	}

	/**
	 * Pauses only when the service is on the shown track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Filled by onCreateOptionsMenu; they stay null until the options menu has been created, and
	 * every use checks for that.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Aligns playlists when the playback service connects. An empty service gets this playlist. A
	 * service on the same playlist has its instance adopted, so indexes and state match. A service
	 * on another playlist is replaced only while it is not preparing, playing or paused.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is expected to be a WeakBinder. If its reference is already cleared, the
			// method returns and audioServiceConnected stays false.
			audioService = (AudioService) ((WeakBinder) binder).reference.get();

			if (audioService == null)
				return;

			audioServiceConnected = true;

			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					// Writes the same player type value, 2, that the PLAY intents send and that
					// AudioServiceReceiver requires.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
						servicePlaylist.state != AudioService.PlaybackState.Playing &&
						servicePlaylist.state != AudioService.PlaybackState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Asks for the options menu to be rebuilt so the go-to-current item reflects the
				// new service playlist.
				supportInvalidateOptionsMenu();
				// When the shown track is the paused current item, the time display stops
				// blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						stopBlink();
					}
				}
			}
			else
			{
				// Without a playlist of its own, the screen adopts the service's playlist only if
				// the service is on player type 2 and that playlist names this class, exactly or
				// by fragment.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
						servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String className1 = Podcast23126_Episode.this.getClass().getName();
					if (className1.equals(servicePlaylist.className) ||
							className1.contains(servicePlaylist.classNameFragment))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Handles the cache service connecting: selects the cache files, then refreshes the status,
	 * saved progress and menu for the shown track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
			// Marked bound before the null check, so onStop still unbinds even when the weak
			// reference is empty.
			audioCacheBound = true;

			if (audioCacheService == null)
				return;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast23126_cache.dat");

			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(Podcast23126_Episode.this.trackIndex);
				if (currentItem != null)
				{
					updateCacheState(currentItem.uri);
					// Saved progress is restored only when the service is not on this track, so a
					// live playback position is not overwritten by a stored one.
					boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
					if (!playing)
						restoreSavedProgress(currentItem.uri);
				}
				updateMenuVisibility();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Recomputes the three download items and calls supportInvalidateOptionsMenu only when a
	 * visibility actually changed, which avoids rebuilding the menu on every progress broadcast.
	 */
	private void updateMenuVisibility()
	{
		boolean menuChanged = false;

		if (audioCacheService != null && playlist != null)
		{
			String url = getCurrentUrl();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(url);
			if (downloadItem != null)
			{
				boolean changeTo = isDownloadable && canDownload(url);
				if (downloadItem.isVisible() != changeTo)
				{
					downloadItem.setVisible(changeTo);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				// Cancel here depends on DOWNLOADING alone, while onPrepareOptionsMenu also counts
				// QUEUED; the invalidation below reruns onPrepareOptionsMenu with its own rule.
				boolean changeTo = isDownloadable && isDownloading(url);
				if (cancelDownloadItem.isVisible() != changeTo)
				{
					cancelDownloadItem.setVisible(changeTo);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean changeTo = isDownloadable && audioCacheService.isCached(getCurrentUrl());
				if (deleteItem.isVisible() != changeTo)
				{
					deleteItem.setVisible(changeTo);
					menuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		if (menuChanged)
			supportInvalidateOptionsMenu();
	}

	private TextView statusTextView;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Starting tint, replaced by applyToolbarColor whenever the theme or a swatch gives one.
	 */
	private int toolbarTintColor = 0xdfffffff;

	/**
	 * A tintColor of -1 means "take the color from the toolbar theme"; if the theme attribute
	 * resolves to 0, the previous tint stays. The tint then goes to the play and pause icons and
	 * five text views.
	 */
	private void applyToolbarColor(int tintColor)
	{
		if (tintColor == -1)
		{
			int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				int themeColor = ThemeUtils.getToolbarTextColor(this, themeAttr);
				tintColor = themeColor;
				this.toolbarTintColor = tintColor;
			}
		}
		else
		{
			this.toolbarTintColor = tintColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(this.toolbarTintColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.toolbarTintColor, PorterDuff.Mode.SRC_IN);


		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(this.toolbarTintColor);

		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(this.toolbarTintColor);

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(this.toolbarTintColor);

		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null)
			trackView.setTextColor(this.toolbarTintColor);

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null)
			dateView.setTextColor(this.toolbarTintColor);
	}

	/**
	 * Each run flips currentTimeView between visible and invisible; when and how often it runs is
	 * up to Blinker.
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

	/**
	 * Needs currentTimeView, which setCurrentTime looks up lazily, so no blinking starts before
	 * the first time update.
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
	 * Stops toggling without resetting visibility, so the time text keeps whatever state the last
	 * toggle left.
	 */
	private void stopBlink()
	{
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Set by audioServiceConnection and cleared by onStop and onServiceDisconnected; the flags
	 * track connected versus merely requested.
	 */
	private AudioService audioService;
	private boolean audioServiceConnected;
	private boolean audioServiceStartRequested;

	/**
	 * Same pattern for the cache service, with cacheServiceConnection setting the reference and
	 * the bound flag.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private boolean shareMenuVisible = true;

	/**
	 * Created on the thread that builds the activity, so the delayed reset after a delete runs on
	 * that thread's looper.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;

	private boolean blinkVisible;

	/**
	 * Lazy lookup; onStop sets seekBar to null, so the next call finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * STOPPED and READY show an empty status; every other state shows its label from getLabel.
	 */
	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);

		if (statusTextView == null)
			return;

		if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
		{
			statusTextView.setText(status.getLabel(this));
		}
		else
		{
			statusTextView.setText("");
		}
	}

	/**
	 * The bar stays visible while current is below max. For example 500 of 1000 is shown, and 1000
	 * of 1000 hides it.
	 */
	private void setDownloadProgress(int current, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress == null)
			return;

		downloadProgress.setMax(max);
		downloadProgress.setProgress(current);
		downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
	}

	/**
	 * Writes free text, used for byte counts, errors and the buffering and deleted messages, into
	 * the same view that setStatusText uses.
	 */
	private void showStatus(String message)
	{
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);

		if (statusTextView != null)
		{
			statusTextView.setText(message);
		}
	}

	/**
	 * Moves the seek bar to the service position once a second. It posts itself again only while
	 * the service is playing, so a pause, a stop or missing views end the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					// The position is applied only when the service is on this playlist and on the
					// shown index.
					boolean isTrackLoaded = isPlayingCurrentPlaylist() && audioService.trackIndex == trackIndex;
					if (isTrackLoaded)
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
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Finds the seek bar again on every call. A loaded track takes its range and position from the
	 * service; otherwise the position comes from the cache's saved progress. The change listener
	 * is set again each time, which replaces the previous one.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean isTrackLoaded = isPlayingCurrentPlaylist() && audioService.trackIndex == trackIndex;

		if (audioService.isPrepared() && isTrackLoaded)
		{
			// Service durations and positions are in milliseconds, which formatDurationMillis
			// turns into text.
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
			int length = audioService.getDuration();
			if (length > 0)
			{
				setTotalTime(FormatUtils.formatDurationMillis(length));
			}
			else
			{
				setTotalTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			AudioItem audioItem = null;
			if (playlist != null)
				audioItem = playlist.getItem(trackIndex);

			if (audioCacheService != null && audioItem != null)
			{
				int position = audioCacheService.getProgress(audioItem.uri);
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
			else
			{
				// With no cache or item, only the bar is zeroed; the time text keeps its last
				// value.
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags count. The service seeks only when it is on this track, but the
				// position is saved to the cache in every case, so startPlayback, which reads the
				// seek bar, starts from there.
				if (fromUser && audioService != null)
				{
					if (isPlayingCurrentPlaylist() && audioService.trackIndex == trackIndex)
						audioService.seekTo(progress);

					setCurrentTime(FormatUtils.formatDurationMillis(progress));

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(getCurrentUrl(), progress);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// Pause shows only when the service is playing and the shown track is the loaded one.
		updatePlayButtons(audioService.isPlaying() && isTrackLoaded);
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

	/**
	 * True when the service's playlist is the same playlist as this one, whichever track it is on.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds the check that the service's track index is the shown one; it does not check whether
	 * playback is running, so paused or stopped also count.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the shown index.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String url)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus(url);

		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String url)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus(url);

		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, NONE
	 * included; with no cache service it is always false.
	 */
	private boolean canDownload(String url)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus(url);

		return status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Streaming is refused while the URL is already streaming, downloading, downloaded, playing or
	 * paused.
	 */
	private boolean canStream(String url)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus(url);

		return status != CacheItem.CacheState.STREAMING &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING &&
				status != CacheItem.CacheState.PAUSED;
	}

	/**
	 * The cache's status wins unless it is NONE or the cache is unbound. For example NONE with
	 * PLAYING passed gives PLAYING, and DOWNLOADED with PLAYING passed gives DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState serviceState)
	{
		CacheItem.CacheState state;

		if (audioCacheService != null)
		{
			state = audioCacheService.getStatus(url);
		}
		else
		{
			state = CacheItem.CacheState.NONE;
		}

		if (state != CacheItem.CacheState.NONE)
			return state;

		return serviceState;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; the broadcast checks need a
	 * non-empty URI, so an empty result matches nothing.
	 */
	private String getCurrentUrl()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		return "";
	}

	/**
	 * Compares url with the shown track's URI, not with what the service reports; a null or empty
	 * url is false.
	 */
	private boolean isNowPlaying(String url)
	{
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}

	/**
	 * Also gives the buttons area the listener for the opposite action, so a tap on it pauses
	 * while playing and plays otherwise.
	 */
	private void updatePlayButtons(boolean showPauseButton)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the state from the bound service; updateForPlayerState applies the same mapping to a
	 * state taken from a broadcast, so the two should stay in step.
	 */
	private void updatePlaybackViews()
	{
		if (audioService == null)
			return;

		updatePlayButtons(audioService.isPlaying());
		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			startBlink();
			CacheItem.CacheState status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
			setStatusText(status);
		}
		else if (playbackState == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
			setStatusText(status);
		}
		else if (playbackState == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();
			CacheItem.CacheState status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
			setStatusText(status);
		}
		else if (playbackState == AudioService.PlaybackState.Preparing)
		{
			// Buffering is shown only for remote items the cache does not hold; local or cached
			// items keep their previous status text.
			startBlink();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() &&
						(audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
				{
					showStatus(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Same state-to-view mapping as updatePlaybackViews, except that the pause button follows the
	 * passed state instead of audioService.isPlaying.
	 */
	private void updateForPlayerState(AudioService.PlaybackState state)
	{
		updatePlayButtons(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			startBlink();
			CacheItem.CacheState status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();
			CacheItem.CacheState status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlink();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() &&
						(audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
				{
					showStatus(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Shows the cache's status for url; nothing changes while the cache service is unbound.
	 */
	private void updateCacheState(String url)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(url);
			setStatusText(status);
		}
	}

	/**
	 * When the service is on the shown track, its live position is stored with the status;
	 * otherwise currentPosition stays -1 and only the status is written.
	 */
	private void updateCacheStatus(String url, CacheItem.CacheState status)
	{
		if (url != null && audioCacheService != null && playlist != null)
		{
			int currentPosition = -1;
			if (isCurrentTrackPlaying())
			{
				currentPosition = audioService.getPosition();
			}
			// A position of -1 means no service is on this track, so only the status is stored.
			if (currentPosition != -1)
				audioCacheService.setStatusProgress(url, currentPosition, status);
			else
				audioCacheService.setStatus(url, status);
		}
	}

	/**
	 * Lazy lookup of the download bar; hiding it needs no max or progress.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved position is applied, so 0 or no saved progress leaves the seek bar
	 * where it is.
	 */
	private void restoreSavedProgress(String url)
	{
		if (audioCacheService != null)
		{
			int position = audioCacheService.getProgress(url);
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatDurationMillis(position));
			}
		}
	}

	/**
	 * Plays the shown item. Assets and local files, cached remote items, and remote items in
	 * STREAM mode all go to the service as a PLAY intent that starts at the seek bar position.
	 * Other remote items are downloaded with autoplay when canDownload allows it.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null)
		{
			// The service receives this playlist before the PLAY intent that carries trackIndex.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (item.isAsset() || item.isLocalFile())
		{
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", this.trackIndex);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			// The seek bar position becomes SEEK_TO and is also saved as the item's progress, so
			// both start from the same point.
			int currentPosition = getSeekProgress();
			intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", currentPosition);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, currentPosition);
			CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
			setStatusText(status);
			startAudioService(intent);
			return;
		}

		if (item.isLocalFile())
			return;

		if (!item.isRemote())
			return;

		if (audioCacheService != null)
		{
			// First see if it is in the cache
			if (audioCacheService.isCached(item.uri))
			{
				// it is in the cache, so play from cache
				Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", this.trackIndex);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				int currentPosition = getSeekProgress();
				intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", currentPosition);
				audioCacheService.setProgress(item.uri, currentPosition);
				CacheItem.CacheState status;
				// A cached item the service is already streaming keeps the STREAMING label;
				// otherwise the label is PLAYING.
				if (audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming())
					status = CacheItem.CacheState.STREAMING;
				else
					status = CacheItem.CacheState.PLAYING;
				setStatusText(status);
				startAudioService(intent);
				return;
			}

			if (playerType == PlayerType.STREAM)
			{
				Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", this.trackIndex);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				int currentPosition = getSeekProgress();
				intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", currentPosition);
				audioCacheService.setProgress(item.uri, currentPosition);
				CacheItem.CacheState status;
				// In STREAM mode the label is PLAYING only when the service is already playing
				// this item from a local file.
				if (audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
					status = CacheItem.CacheState.PLAYING;
				else
					status = CacheItem.CacheState.STREAMING;
				setStatusText(status);
				startAudioService(intent);
				return;
			}
			else if (canDownload(item.uri))
			{
				String from = item.uri;
				if (from != null && from.length() > 0)
				{
					if (NetworkPolicy.isAvailable())
					{
						// Saves the current position before starting the download, so playback
						// after the download can resume there.
						int currentPosition = getSeekProgress();
						audioCacheService.setProgress(item.uri, currentPosition);
						boolean okay = audioCacheService.download(from, true);
						// download returns false when it cannot start, and the user then sees a
						// toast.
						if (!okay)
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
		else
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Acts only when the service is on the shown track; the cache is marked PAUSED before the
	 * pause intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService == null)
			return;

		if (isPlayingCurrentPlaylist() && audioService.trackIndex == trackIndex)
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);

			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		int progress = 0;
		if (getSeekBar() != null)
			progress = seekBar.getProgress();
		return progress;
	}

	/**
	 * startService keeps the service alive after unbinding. When not yet connected, binding lets
	 * onServiceConnected refresh the views; when already connected that callback will not fire
	 * again, so the seek bar is refreshed here.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!audioServiceConnected)
		{
			audioServiceStartRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Shows go-to-current when the service holds this playlist and its current index is not the
	 * shown track; the menu is invalidated only when the visibility changes.
	 */
	private void updateGotoItemVisibility()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean oldVisibility = gotoCurrentTrackItem.isVisible();
			boolean newVisibility = audioService != null && trackIndex != -1 && isPlayingCurrentPlaylist() && !isCurrentTrack();
			if (oldVisibility != newVisibility)
			{
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns without touching trackIndex when there is no playlist or no item at index, so a bad
	 * index leaves the previous track on screen.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		this.trackIndex = index;
		String description = item.description;
		String title = item.title;
		String date = "";
		if (item.date != null && item.date.length() > 0)
		{
			Date dt = DateParser.parse(item.date);
			Date now = new Date();
			if (dt != null)
			{
				// Relative time to the nearest minute, in abbreviated form; a date DateParser
				// cannot read is shown as it was given.
				CharSequence ago = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				date = ago.toString();
			}
			else
				date = item.date;
		}

		String trackOfTotal = null;

		TextView view = (TextView) findViewById(R.id.title_text);
		if (view != null)
			view.setText(title);

		view = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			// x_of_y is one-based: index 0 in a playlist of 12 is formatted with 1 and 12.
			trackOfTotal = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (view != null)
			{
				view.setText(trackOfTotal);
				view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (view != null)
				view.setVisibility(View.GONE);
		}

		view = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (view != null)
			{
				view.setText(date);
				view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (view != null)
				view.setVisibility(View.GONE);
		}

		view = (TextView) findViewById(R.id.description_text);
		if (view != null)
			view.setText(description == null ? getString(R.string.no_description) : description);

		// artist starts empty and is not set from the item, so the artist heading, line and text
		// take the GONE branch.
		String artist = "";

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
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

		updateCacheState(item.uri);

		// The download bar stays only while the shown URL is DOWNLOADING, so it never shows
		// progress left over from another track.
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// item.duration is multiplied by 1000 to match the millisecond positions used elsewhere;
		// 1800 gives a max of 1800000.
		if (item.duration > 0)
		{
			setTotalTime(FormatUtils.formatDuration(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// Runs after the max is set, because a ProgressBar clamps progress to its current max.
		restoreSavedProgress(item.uri);

		updateGotoItemVisibility();
		updateMenuVisibility();
		// Runs last so the playback state overrides the cache status that updateCacheState wrote
		// above.
		updatePlaybackViews();

		getActivityTitleForAnalytics();
		// The analytics category includes the activity title found through accentColor; the action
		// is "Show Track" and the label is the episode title.
		Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, accentColor) + ")",
				"Show Track", title);
	}

	/**
	 * Returns NONE while the cache service is unbound, which showTrack treats as "not
	 * downloading".
	 */
	private CacheItem.CacheState getCacheState(String uri)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(uri);
		return CacheItem.CacheState.NONE;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A swatch of -1 leaves both backgrounds as they are; the tint is applied in either case, and
	 * a tint of -1 falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor)
	{
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(this.toolbarColor);

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColor(tintColor);
	}


	/**
	 * Handles downloader broadcasts only for the shown track's URI and updates the status text,
	 * the download bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					// Byte counts arrive as longs; toIntChecked converts them for the int-based
					// ProgressBar. A total of 0 means it is unknown, so only the byte count is
					// shown.
					long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);

					if (total > 0)
					{
						showStatus(FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						setDownloadProgress(FormatUtils.toIntChecked(progress), FormatUtils.toIntChecked(total));
					}
					else
					{
						showStatus(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuVisibility();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuVisibility();
				}
			}
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuVisibility();
				}
			}
		}
	}

	/**
	 * Turns playback service broadcasts into view updates for the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
			{
				String typeString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				// State changes apply only for player type 2 when the service's item is the
				// playlist's current item and that is the shown track; any other state change
				// resets the views to idle.
				if (playerType == 2 && playlist != null && audioItem != null &&
						playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
					// throws for any other string, including null.
					updateForPlayerState(AudioService.PlaybackState.valueOf(typeString));
					if (AudioService.PlaybackState.valueOf(typeString) == AudioService.PlaybackState.Playing)
						updateGotoItemVisibility();
				}
				else
				{
					resetSeekBar();
					updatePlayButtons(false);
					startBlink();
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				// Position updates count only for the shown track; the position is also saved to
				// the cache, so reopening the episode restores it.
				if (isNowPlaying(url))
				{
					int progress = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(url, progress);
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for this broadcast
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only while it plays this playlist; a repeat
				// of the shown index is ignored.
				if (index != trackIndex && isPlayingCurrentPlaylist())
					showTrack(index);
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Turns cache service broadcasts for the shown track into status and menu updates.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
			{
				// There is a newly loaded file
				String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (file != null)
				{
					if (file.equals("audio_cache.dat") ||
							file.equals("Podcast23126_cache.dat"))
					{
						updateMenuVisibility();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					hideDownloadProgress();
					updateMenuVisibility();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// The DOWNLOADED status is stored with the live position when the service is
					// on this track, so the saved progress survives the switch to the cached file.
					updateCacheStatus(from, CacheItem.CacheState.DOWNLOADED);
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuVisibility();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuVisibility();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					updateMenuVisibility();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					String statusText = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
					if (statusText != null)
					{
						// The STATUS extra must name a CacheState constant, since Enum.valueOf
						// throws for any other string.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusText);
						setStatusText(state);
						updateMenuVisibility();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					// The deleted message stays for 4500 ms, 4.5 seconds, then the status is
					// rebuilt from the service state or the cache status, and the menu is
					// refreshed.
					showStatus(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
								}
								else if (audioCacheService != null)
								{
									setStatusText(audioCacheService.getStatus(getCurrentUrl()));
								}
								updateMenuVisibility();
							}
						}, 4500);
					}
					Toast.makeText(Podcast23126_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}
	}


}
