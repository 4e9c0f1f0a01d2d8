/*
 * Shows one episode of the shared Podcast19872 playlist and controls its playback and offline
 * caching. onStart loads the playlist and track, binds AudioService for playback and
 * AudioCacheService for download state and saved positions, and registers three local broadcast
 * receivers; onStop unbinds and unregisters all of them. The connection callbacks, receivers and
 * menu handlers all feed the same helpers (showTrack, updateSeekBar, updateStatusText,
 * updateMenuItems), which read the shared fields playlist, trackIndex, audioService and
 * audioCacheService. Playback commands go out as intents started on AudioService with player type
 * 2. Downloads go straight to the bound cache service, or as intents to it when it is not bound.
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

/**
 * Detail screen for one episode. Most fields are filled lazily or by service callbacks, so nearly
 * every helper checks for null before use and quietly does nothing while a service or view is
 * missing.
 */
public class Podcast19872_Episode extends MivorioActivity
{
	/**
	 * Obtained in onCreate. All three receivers are registered on it in onStart and removed in
	 * onStop, so they only hear broadcasts sent inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set from the binder's weak reference in cacheConnection and cleared in onStop. Download
	 * state, cached flags and saved positions are all read through it.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound and cacheBinding together stop onStart from binding twice; onStop resets both
	 * whether the bind finished or was still pending.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Non-null exactly while registered: onStart creates it only when null, and onStop unregisters
	 * it and sets it back to null.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * ARGB tint used for the play/pause images and time texts until applyTint replaces it with the
	 * toolbar's text color or a tint passed in.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Background color for the controls and header, stored only when onToolbarSwatchReady receives
	 * a value other than -1.
	 */
	private int swatchColor;
	
	/**
	 * Flipped on each blinker tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkOn;
    /**
     * Looked up lazily, then reused by the download progress broadcast and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * The three download menu items stay null until onCreateOptionsMenu runs, so updateMenuItems
     * and onPrepareOptionsMenu check each one before use.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

	/**
	 * Playback service from the binder's weak reference. onServiceDisconnected and onStop set it
	 * back to null.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Set before bindService so onStart does not bind a second time while the connection is still
	 * pending.
	 */
	private boolean audioServiceBinding;
	/**
	 * Registered in onStart for download progress, cancel and error broadcasts from the file
	 * downloader.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * -1 means not looked up yet. onCreate resolves it once, and showTrack uses it to build the
	 * analytics category.
	 */
	int activityId = -1;
	
	/**
	 * Shared with AudioService once connected. When the service already holds the same list, its
	 * instance replaces this one so both see the same current index.
	 */
	private Playlist playlist;
	/**
	 * Index of the displayed episode; -1 means none. showTrack changes it only when the index maps
	 * to an existing item.
	 */
	private int trackIndex = -1;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * These view references are found lazily. onStop clears statusText and seekBar so the next
	 * lookup finds the views again.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the play and pause buttons. Its click listener is swapped to match
	 * whichever button is visible.
	 */
	private View buttonsView;
    /**
     * Shown only when the service plays this playlist on a track other than the one displayed;
     * selecting it jumps to that track.
     */
    private MenuItem gotoTrackItem;

	/**
	 * Read from preferences in each onStart. The play button and context item 15 use it, while
	 * context item 14 always forces STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Gates the download, cancel and delete options in onPrepareOptionsMenu and the download
	 * entries in the context menu.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Main-thread handler used to restore the real status text some seconds after a deleted-file
	 * notice.
	 */
	private final Handler handler = new Handler();

	/**
	 * Static, so one checker serves every instance of this screen when isParentReachable is asked.
	 */
	private static MivorioActivity.NavigationChecker navChecker = new MivorioActivity.NavigationChecker();

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Finds the seek bar on first use. Callers then go on using the seekBar field directly after a
	 * non-null result.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * Prefers the cache's own state for the file and falls back to the given state only when it
	 * reports NONE or no cache service is bound. Example: while playing, a cached file reporting
	 * DOWNLOADED shows that label instead of PLAYING.
	 */
	private CacheState resolveCacheStatus(String file, CacheState secondaryState)
	{
		CacheState status = audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
		return status != CacheState.NONE ? status : secondaryState;
	}

	/**
	 * A tint of -1 means resolve it from the toolbar theme attribute; if that attribute is 0,
	 * tintColor keeps its previous value. The chosen color is then used as a SRC_IN filter on the
	 * play and pause images and as the text color of five labels.
	 */
	private void applyTint(int tint)
	{
		if (tint == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				tint = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
				tintColor = tint;
			}
		}
		else
			tintColor = tint;
		
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(tintColor);
		timeText = (TextView) findViewById(R.id.status_text);
		if (timeText != null)
			timeText.setTextColor(tintColor);
		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null)
			timeText.setTextColor(tintColor);
		timeText = (TextView) findViewById(R.id.track_text);
		if (timeText != null)
			timeText.setTextColor(tintColor);
		timeText = (TextView) findViewById(R.id.date_text);
		if (timeText != null)
			timeText.setTextColor(tintColor);
	}
	
	/**
	 * The intent is started first so the service keeps running on its own, then bound if not yet
	 * bound. When already bound, onServiceConnected will not fire again, so the seek bar is
	 * refreshed at once instead.
	 */
	private void startAudioService(Intent intent)
	{
		// start the service with the intent params
		startService(intent);

		if (!audioServiceBound)
		{
			audioServiceBinding = true;
			
			bindService(intent, audioConnection, MivorioActivity.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * Adds the entry only when its id is not already in the menu, so code paths that reach the
	 * same item twice do not create duplicates.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleId);
	}
	
	/**
	 * STOPPED and READY clear the text, so an idle or ready file shows nothing. Every other state
	 * shows its label from getLabel.
	 */
	private void updateStatusText(CacheState status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText == null)
			return;
		
		// An empty string rather than GONE, so the layout keeps the text's place.
		if (status == CacheState.STOPPED || status == CacheState.READY)
			statusText.setText("");
		else
			statusText.setText(status.getLabel(this));
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	/**
	 * Exactly one of play and pause is visible, and the surrounding container's click runs the
	 * opposite action of the current state, e.g. pause while playing.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (this.playButton != null)
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (this.pauseButton != null)
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Without a cache service downloading is not offered. Otherwise it is refused only for files
	 * already queued, downloading, downloaded or playing, so states such as CANCELLED or ERROR
	 * allow a new attempt.
	 */
	private boolean canDownload(String podcastFileName)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getStatus(podcastFileName);
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}
	
	/**
	 * True when the service holds this same playlist, whatever track it is on.
	 * isCurrentTrackActive also requires the service's track to be the one shown.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Starts playback in the preferred playMode and logs a play event.
	 */
	final class PlayClickListener implements android.view.View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19872");
		}
	}

	/**
	 * Pauses only when the service is on the displayed track; see pausePlayback.
	 */
	final class PauseClickListener implements android.view.View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Single listener instances, so updatePlayPauseButtons can swap the container's click handler
	 * without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Fills every text of the episode view from the item at index and records the index. An index
	 * with no item changes nothing and leaves trackIndex as it was. After the texts are set,
	 * status, progress, menus and playback state are refreshed for the new track.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem af = playlist.getItem(index);
			if (af != null)
			{
				trackIndex = index;
				
				String title = af.title;
				String description = af.description;
				String pubDate = "";
				// A parseable date becomes a relative span at minute resolution with abbreviated
				// forms; an unparseable one is shown as the raw string.
				if (af.date != null && af.date.length() > 0)
				{
					Date date = DateParser.parse(af.date);
					Date now = new Date();
					if (date != null)
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						pubDate = af.date;
				}

				TextView text = (TextView) findViewById(R.id.title_text);
				if (text != null)
					text.setText(title);

				text = (TextView) findViewById(R.id.track_text);
				String trackString = null;
				// Position text is 1-based: index 2 in a 5-item playlist passes 3 and 5 to the
				// x_of_y format.
				if (trackIndex != -1 && playlist != null)
					trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackString != null)
				{
					if (text != null)
					{
						text.setText(trackString);
						text.setVisibility(View.VISIBLE);
					}
				}
				else if (text != null)
					text.setVisibility(View.GONE);
					
				text = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0)
				{
					if (text != null)
					{
						text.setText(pubDate);
						text.setVisibility(View.VISIBLE);
					}
				}
				else if (text != null)
					text.setVisibility(View.GONE);
					
				text = (TextView) findViewById(R.id.description_text);
				if (text != null)
					text.setText(description != null ? description : getString(R.string.no_description));
				
				// The artist heading, divider line and text are shown or hidden together,
				// depending on whether artist is empty.
				TextView headerText = (TextView) findViewById(R.id.artist_heading);
				View headerLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				
				String artist = "";
				if (artist.length() > 0)
				{
					if (headerText != null)
						headerText.setVisibility(View.VISIBLE);
					if (headerLine != null)
						headerLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerText != null)
						headerText.setVisibility(View.GONE);
					if (headerLine != null)
						headerLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				String path = af.uri;
				updateStatusFor(path);
				
				// The download bar is left visible only while the cache reports DOWNLOADING for
				// this file, so switching tracks hides a bar left by another episode.
				if (getCacheStatus(path) != CacheState.DOWNLOADING)
					hideDownloadProgress();
					
				// Durations are in seconds and the seek bar works in milliseconds, so 125 seconds
				// gives a maximum of 125000. Zero or negative durations leave the total time and
				// maximum unchanged.
				if (af.duration > 0)
				{
	    			setTotalTime(FormatUtils.formatDuration(af.duration));
					if (getSeekBar() != null)
						seekBar.setMax(af.duration * 1000);
				}

		        // Done after the maximum is set, because a SeekBar clamps progress to its current
		        // maximum.
		        restoreProgress(path);
				
				updateGoToTrackVisibility();
				updateMenuItems();
				refreshPlaybackState();
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, activityId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Playback start position in milliseconds, taken from the seek bar; 0 when the bar cannot be
	 * found.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}

	/**
	 * Needs a bound service that holds this playlist and has the displayed track selected.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist()) &&
			   audioService.trackIndex == trackIndex;
	}

	/**
	 * Compares only the playlist's own current index with the displayed track and ignores the
	 * service.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private CacheState getCacheStatus(String file)
	{
		return audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
	}

	/**
	 * An empty or null file never matches, which also covers getCurrentFile returning "" when no
	 * track is shown.
	 */
	private boolean isCurrentFile(String file)
	{
		String currentFile = getCurrentFile();
		return file != null && file.length() > 0 && file.equals(currentFile);
	}

	/**
	 * Acts only while the service is on the displayed track. The cache is marked PAUSED for the
	 * file before the PAUSE intent is sent to the service.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			if (playing)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				
				// start the service with the intent params
				startService(intent);
			}
		}
	}

	/**
	 * Connection for AudioService. The binder holds a weak reference that can already be cleared,
	 * so a null service leaves audioServiceBound false.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((WeakBinder) service).reference.get();
			
			if (audioService != null)
			{
				audioServiceBound = true;
				
				updateSeekBar();
				
	        	// With a playlist of our own, the service's list decides the next step: an empty
	        	// one is replaced by ours; the same list is adopted so both share it; a different
	        	// list is replaced only when it is not preparing, playing or paused.
	        	if (playlist != null)
	        	{
	        		// if there is a playlist issue command only if the is not one playing.
	        		Playlist savedPlaylist = audioService.getPlaylist();
	        		
	        		if (savedPlaylist == null ||
	        			savedPlaylist.size() == 0)
	        		{
		        		audioService.setPlaylist(playlist);
		        		// Player type 2 marks the service's playlist as this kind of player. The
		        		// STATE_CHANGED receiver and the adopt check below both test this value.
		        		audioService.playerType = 2;
	        		}
	        		else if (playlist.isSamePlaylist(savedPlaylist))
	        		{
	        			playlist = savedPlaylist;	        			
	        		}
	        		else if (savedPlaylist.state != PlaybackState.Preparing &&
	        				 savedPlaylist.state != PlaybackState.Playing &&
	        				 savedPlaylist.state != PlaybackState.Paused)
	        		{
		        		audioService.setPlaylist(playlist);
		        		audioService.playerType = 2;
	        		}
	        		
	        		// The go-to-track item depends on the service's playlist, which may have just
	        		// changed, so the menu is rebuilt.
	        		supportInvalidateOptionsMenu();
	        	
	        		// When the service is paused on the item this screen shows, blinking stops so
	        		// the time stays still like the paused audio.
	        		if (audioService != null &&
		        		playlist.getCurrentIndex() == trackIndex &&
		        		audioService.playbackState == PlaybackState.Paused)
		        	{
		        		AudioItem af = playlist.getCurrentItem();
		        		if (af != null)
		        		{
		        			AudioItem cf = audioService.getCurrentItem();
		        			if (af.isSameAs(cf))
		        				stopBlink();
		        		}
		        	}
	        	}
	        	else
	        	{
	        		// Without its own playlist, the screen adopts the service's playlist only if
	        		// it is non-empty, uses player type 2, and its owner matches this class by
	        		// full name or by containment of classNameFragment.
	        		Playlist savedPlaylist = audioService.getPlaylist();
	        		// Without a playlist of our own, the service's list is adopted only if it is
	        		// non-empty and of player type 2.
	        		if (savedPlaylist != null &&
	        			savedPlaylist.size() > 0 &&
	        			audioService.getPlayerType() == 2)
	        		{
	        			// If there is a playlist and one is currently playing of this type and it is this activity then display the track
		                String myName = Podcast19872_Episode.this.getClass().getName();
		                if (myName.equals(savedPlaylist.className) ||
		                	myName.contains(savedPlaylist.classNameFragment))
		                {
		        			playlist = savedPlaylist;
		                	showTrack(playlist.getCurrentIndex());
		                }
	        		}
	        	}
	        }
		}

		// Called when the service process goes away, not on unbind; onStop clears the same fields
		// itself.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection for AudioCacheService. When this binds after the playlist is set, the episode's
	 * status, saved position and download options are filled in here.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
			cacheBound = true;

			if (audioCacheService != null)
			{
				// Same file pair as the already-bound branch of onStart, so the cache works on the
				// same files however the screen got here.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast19872_cache.dat");
				
				if (playlist != null)
				{
		            AudioItem af = playlist.getItem(trackIndex);
		            if (af != null)
		            {
		            	updateStatusFor(af.uri);
		            	
						// The saved position is restored only when the service is not on this
						// track. Otherwise the live position drawn by updateSeekBar would be
						// overwritten by an older stored value.
						boolean currentTrackActive = false;
						if (audioService != null)
						{
							Playlist savedPlaylist = audioService.getPlaylist();
							
							if (playlist.isSamePlaylist(savedPlaylist) &&
							    audioService.trackIndex == trackIndex)
							{
								currentTrackActive = true;
							}
						}
						if (!currentTrackActive)
							restoreProgress(af.uri);
		            }
		            
		            updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Updates the status text only when the cache service is bound; otherwise the text is left
	 * alone.
	 */
	private void updateStatusFor(String file)
	{
		if (audioCacheService != null)
		{
	        CacheState status = audioCacheService.getStatus(file);
	        updateStatusText(status);
		}
	}
	
	/**
	 * Finds the progress bar lazily and hides it; it does nothing if the layout has none.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);		
	}
	
	/**
	 * Only a positive saved position is applied, so an unplayed episode leaves the seek bar and
	 * time text as they are.
	 */
	private void restoreProgress(String file)
	{
        if (audioCacheService != null)
        {
        	int progress = audioCacheService.getProgress(file);
        	if (progress > 0)
        	{
    			if (getSeekBar() != null)
    			{
    				seekBar.setProgress(progress);
    				setCurrentTime(FormatUtils.formatDurationMillis(progress));
    			}
        	}
        }
	}

	/**
	 * The item is visible when the service plays this playlist and its current index differs from
	 * the displayed track. The menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGoToTrackVisibility()
	{
		if (gotoTrackItem != null)
		{
			boolean vis = gotoTrackItem.isVisible();
			boolean newVis = audioService != null &&
						     trackIndex != -1 &&
						     isPlaylistPlaying() &&
						     !isCurrentTrack();
			
			if (vis != newVis)
			{
		        gotoTrackItem.setVisible(newVis);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * URI of the displayed track, or "" when there is no playlist or no item at trackIndex.
	 * Callers compare broadcast URIs against it.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem af = playlist.getItem(trackIndex);
			if (af != null)
				return af.uri;
		}
		
		return "";
	}
	
	/**
	 * Used where a queued download should count too, such as the cancel option, unlike
	 * isDownloading.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getStatus(file);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}
	
	private boolean isDownloading(String file)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getStatus(file);
		return status == CacheState.DOWNLOADING;
	}
	
	/**
	 * Recomputes the download options after a cache change. Any change triggers
	 * supportInvalidateOptionsMenu, which calls onPrepareOptionsMenu again. That pass also checks
	 * downloadsEnabled and decides what is finally shown.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		
		if (audioCacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			
			AudioItem af = playlist.getItem(trackIndex);
			// Downloading applies only to remote items that are not cached yet; local files and
			// assets never get these options.
			boolean downloadable = af != null && af.isRemote() && !audioCacheService.isCached(file);

			if (downloadItem != null)
			{
				boolean vis = downloadItem.isVisible();
				boolean newVis = downloadable && canDownload(file);

				if (vis != newVis)
				{
					downloadItem.setVisible(newVis);
			        changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean vis = cancelDownloadItem.isVisible();
				// Here only an active download shows cancel; onPrepareOptionsMenu also shows it
				// for queued downloads.
				boolean newVis = downloadable && isDownloading(file);

				if (vis != newVis)
				{
					cancelDownloadItem.setVisible(newVis);
			        changed = true;
				}
			}

			if (deleteItem != null)
			{
				boolean vis = deleteItem.isVisible();
				boolean newVis = downloadable && audioCacheService.isCached(getCurrentFile());
				if (vis != newVis)
				{
					deleteItem.setVisible(newVis);
			        changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
		        changed = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
		        changed = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed)
			supportInvalidateOptionsMenu();
	}

	// Syncs the buttons, blinking and status text with the current state of the audio service
	private void refreshPlaybackState()
	{
		// Without a bound service, the buttons and status are left as they are.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState ss = audioService.getPlaybackState();

			// Playing draws the live position and blinks the time, Paused stops the blink, and
			// Stopped resets the position to 0:00.
			if (ss == PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
			}
			else if (ss == PlaybackState.Paused)
			{
				stopBlink();
				updateStatusText(CacheState.PAUSED);
			}
			else if (ss == PlaybackState.Stopped)
			{
				resetProgress();
				startBlink();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
			}
			else if (ss == PlaybackState.Preparing)
			{
				// Buffering is shown only for a remote item that must be fetched, that is when no
				// cache is bound or the file is not cached.
				startBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null &&
						item.isRemote() &&
						(audioCacheService == null ||
						 !audioCacheService.isCached(item.uri)))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Stopping leaves the time text in whatever visibility the last tick set.
	 */
	private void stopBlink()
	{
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Needs the time text to exist already. Starting also forces it visible so the first tick does
	 * not begin from a hidden text.
	 */
	private void startBlink()
	{
		if (blinker != null &&
			currentTimeText != null)
		{
			blinker.start();
		    currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handles cache broadcasts. Apart from the cache-loaded event, each branch acts only when the
	 * broadcast's URI equals the displayed track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Only the two cache files used by this screen trigger a refresh of the download
			// options.
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
			{
		        String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
		        if (filename != null &&
		        	(filename.equals("audio_cache.dat") ||
		        	 filename.equals("Podcast19872_cache.dat")))
		        {
	        		updateMenuItems();
		        }
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
					uri.equals(getCurrentFile()))
					updateMenuItems();
			}			
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
				    uri.equals(getCurrentFile()))
				{
					// A finished or already-cached download no longer needs the progress bar, and
					// the options change from download to delete.
					hideDownloadProgress();
					updateMenuItems();
					
					updateStatusText(CacheState.DOWNLOADED);
			        
			        // The current playback position is stored together with the DOWNLOADED status
			        // so the resume point survives. -1 marks that no playback service is on this track,
			        // and then only the status is set.
			        if (uri != null &&
			        	audioCacheService != null &&
			        	playlist != null)
			        {
			        	// Example: if the service is at 42000 ms on this track, the position is
			        	// saved with DOWNLOADED; with no active track only the status changes.
			        	int progress = -1;
			    		if (isCurrentTrackActive())
			    			progress = audioService.getPosition();
			    		
		    			if (progress != -1)
		    				audioCacheService.setStatusProgress(uri, progress, CacheState.DOWNLOADED);
		    			else
		    				audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
			        }
				}
			}		
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
				    uri.equals(getCurrentFile()))
				{
					// The deleted notice is shown first and replaced after a delay with the real
					// state: playing or paused from the service, otherwise the cache's status.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										updateStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										updateStatusText(CacheState.PAUSED);
									}
									else
									{
										if (audioCacheService != null)
											updateStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								else if (audioCacheService != null)
									updateStatusText(audioCacheService.getStatus(getCurrentFile()));

								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast19872_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}		
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
				    uri.equals(getCurrentFile()))
				{
					updateStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}		
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
				    uri.equals(getCurrentFile()))
				{
					String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
						setStatusText(context.getString(R.string.error_message, error));
					else
						updateStatusText(CacheState.ERROR);
					updateMenuItems();
				}
			}		
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Unlike the other cache broadcasts, this one names the file in the FILE extra
				// instead of FROM_URI.
				String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
				if (uri != null && uri.length() > 0 &&
				    uri.equals(getCurrentFile()))
				{
					String status = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
			        if (status != null)
			        {
			        	// Enum valueOf throws for a name that is not a CacheState constant, so the
			        	// sender must use the constant names.
			        	CacheState cs = CacheState.valueOf(status);
						updateStatusText(cs);
						updateMenuItems();
			        }
				}
			}		
		}
	};
	
	/**
	 * Handles file downloader broadcasts for the displayed track: progress updates the status text
	 * and bar, and cancel or error hide the bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action))
			{
		        String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
					uri.equals(getCurrentFile()))
				{
			        long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
			        long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
			        
			        // A total of 0 means the size is unknown, so only the bytes received are shown
			        // and the bar is not touched.
			        if (total > 0)
					{
			        	setStatusText(FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
			        	
						int progi = FormatUtils.toIntChecked(progress);
						int totali = FormatUtils.toIntChecked(total);
						
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totali);
							downloadProgress.setProgress(progi);
							// The bar hides itself when complete: 5000 of 10000 bytes stays
							// visible, 10000 of 10000 is hidden.
							downloadProgress.setVisibility(progi < totali ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
			        	setStatusText(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}			
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action))
			{
		        String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
					uri.equals(getCurrentFile()))
				{
			        updateStatusText(CacheState.CANCELLED); 
			        hideDownloadProgress();
					updateMenuItems();
				}
			}		
			else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action))
			{
		        String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
				    uri.equals(getCurrentFile()))
				{
					String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
						setStatusText(context.getString(R.string.error_message, error));
					else
						updateStatusText(CacheState.ERROR); 
			        hideDownloadProgress();
					updateMenuItems();
				}
			}		
		}
	};
	
	/**
	 * Puts the seek bar at 0 and the time at 0:00. The maximum and total time are left alone.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Same-playlist check against a given list rather than the service's, used where the caller
	 * already holds it.
	 */
	private boolean isPlaylistPlaying(Playlist list)
	{
		return playlist != null &&	playlist.isSamePlaylist(list);
	}
	
	/**
	 * Polls the service position once per second while it plays the displayed track. It reposts
	 * itself only while playing, so a pause yields one last update and then the loop ends.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar != null &&
				audioService != null &&
				(audioService.isPlaying() ||
				 audioService.isPaused()))
			{
				// The loop keeps running during other tracks of a playing service but draws
				// nothing, so the bar keeps the displayed episode's value.
				boolean playing = isPlaylistPlaying(audioService.getPlaylist()) &&
					    		  audioService.trackIndex == trackIndex;
	    		
	    		if (playing)
				{
		    		int seek = audioService.getPosition();
		    		
		            // Zero or negative positions show 0 and 0:00.
		            if (seek > 0)
		            {
		    			seekBar.setProgress(seek);
		    			String secs = FormatUtils.formatDurationMillis(seek);
		    			setCurrentTime(secs);
		            }
		            else
		            {
		    			seekBar.setProgress(0);
		    			String secs = "0:00";
		    			setCurrentTime(secs);
		            }
				}
			
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	/**
	 * Looks up the seek bar again on each call. When the service is prepared on the displayed
	 * track, it shows the live position and duration and starts polling. Otherwise it shows the
	 * position saved in the cache, or 0.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
        	int duration = 0;
        	int seek = 0;
    		String totalSecs = "0:00";
    		String secs = "0:00";
        	
        	boolean playing = playlist != null &&
        					  isPlaylistPlaying(audioService.getPlaylist()) &&
        					  audioService.trackIndex == trackIndex;
        	if (audioService.isPrepared() && playing)
        	{
            	duration = audioService.getDuration();
            	// The maximum comes from the service's duration, so progress and maximum share the
            	// same millisecond unit.
            	seekBar.setMax(duration);
            	seek = audioService.getPosition();
        		
                if (seek > 0)
                {
        			seekBar.setProgress(seek);
        			secs = FormatUtils.formatDurationMillis(seek);
        			setCurrentTime(secs);
                }
                else
                {
        			seekBar.setProgress(0);
        			secs = "0:00";
        			setCurrentTime(secs);
                }
            	
            	duration = audioService.getDuration();
        		
                // A zero or negative duration leaves the total text at 0:00.
                if (duration > 0)
        			totalSecs = FormatUtils.formatDurationMillis(duration);
                setTotalTime(totalSecs);
            	
        		if (audioService.isPlaying())
        			seekBar.postDelayed(progressRunnable, 1000);
        	}
        	else
        	{
        		// Not playing this track: the saved position lets the user see, and adjust, where
        		// playback will start.
        		AudioItem af = playlist != null ? playlist.getItem(trackIndex) : null;
        		
        		if (audioCacheService != null && af != null)
        		{
        			seek = audioCacheService.getProgress(af.uri);
                    if (seek > 0)
                    {
            			seekBar.setProgress(seek);
            			secs = FormatUtils.formatDurationMillis(seek);
            			setCurrentTime(secs);
                    }
                    else
                    {
            			seekBar.setProgress(0);
            			secs = "0:00";
            			setCurrentTime(secs);
                    }
        		}
        		else
        			seekBar.setProgress(0);
        	}
    		
    		// Replaced on each call. Only user drags count: they seek the service when it is on
    		// this track, and they always save the new position in the cache, so startPlayback
    		// later starts from it.
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    		{
    			@Override
    			public final void onStartTrackingTouch(SeekBar seekBar)
    			{
    			}

    			@Override
    			public final void onStopTrackingTouch(SeekBar seekBar)
    			{
    			}

    			@Override
    			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    			{
    				if (fromUser &&
    					audioService != null)
    				{
    					boolean playing = playlist != null &&
    									  isPlaylistPlaying(audioService.getPlaylist()) &&
					  					  audioService.trackIndex == trackIndex;
    					if (playing)
    						audioService.seekTo(progress);
						
						String secs = FormatUtils.formatDurationMillis(progress);
						setCurrentTime(secs);
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFile(), progress);
    				}
    			}
    		});
    		
            // Pause is shown only while the service is actually playing the displayed track.
            if (audioService.isPlaying() &&
          		playing)
                updatePlayPauseButtons(true);
            else
                updatePlayPauseButtons(false);
		}
	}
	
	/**
	 * Handles playback broadcasts from AudioService: state changes, position updates, track
	 * changes and errors.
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
		        int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
		        AudioItem af = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
		        
		        // A state is applied only when it comes from player type 2 and concerns the
		        // displayed track as the playlist's current item. Any other state, such as another
		        // screen's playback, puts this view back to idle.
		        if (playerType == 2 &&
		            playlist != null &&
		            af != null &&
		            playlist.getCurrentIndex() == trackIndex &&
		            af.isSameAs(playlist.getCurrentItem()))
				{
			    	PlaybackState ss = PlaybackState.valueOf(state);
		
		            updatePlayPauseButtons(ss == PlaybackState.Playing);
	
	                if (ss == PlaybackState.Playing)
	                {
		                updateSeekBar();
			            startBlink();
				        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
	                }
	                else if (ss == PlaybackState.Paused)
			        {
	                	stopBlink();
				        updateStatusText(CacheState.PAUSED);
	                }
	                else if (ss == PlaybackState.Stopped)
			        {
		        		resetProgress();
		                startBlink();
				        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
			        }
	                else if (ss == PlaybackState.Preparing)
	                {
		                startBlink();
		                if (playlist != null)
		                {
		                	AudioItem item = playlist.getItem(trackIndex);
		                	if (item != null &&
		                		item.isRemote() &&
		                		(audioCacheService == null ||
		                		 !audioCacheService.isCached(item.uri)))
		    	        		setStatusText(getString(R.string.buffering));
		                }
	                }
	                // Once playback starts, the go-to-track item may need to change, because the
	                // service can be on another track of this playlist.
	                if (PlaybackState.valueOf(state) == PlaybackState.Playing)
			            updateGoToTrackVisibility();
		        }
				else
				{
					// Idle view: position reset, play button shown and the time blinking.
					resetProgress();
					updatePlayPauseButtons(false);
	                startBlink();
				}
			}			
		    else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
		    {
		        String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
		    	// Only positions for the displayed file are used. Each one is also saved in the
		    	// cache so the resume point follows live playback.
		    	if (isCurrentFile(file))
		    	{
			        int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
			        if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						String secs = FormatUtils.formatDurationMillis(position);
						setCurrentTime(secs);
					}
			        if (audioCacheService != null)
				        audioCacheService.setProgress(file, position);
				}
		    }
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
		    else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
		    {
		        // Follows the service to its new track only when it plays this playlist; -1 from a
		        // missing extra then finds no item and is ignored by showTrack.
		        int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
		        if (newTrackIndex != trackIndex && isPlaylistPlaying())
		        	showTrack(newTrackIndex);
		    }
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound to the service. The text is not matched to a
				// file.
				if (audioService != null)
				{
			        updateStatusText(CacheState.ERROR);
				}
			}		
		}
	};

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
    protected boolean isDetailActivity()
    {
    	return true;
    }

    @Override
    protected boolean isParentReachable()
	{
		// Whether the parent screen can be reached is left to the shared checker with the
		// "material" argument.
		return navChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
    @Override
	protected String getActivityTitleForAnalytics()
	{
    	return getString(R.string.Podcast19872_activity_title);
	}
    
    /**
     * A swatch of -1 leaves the backgrounds unchanged. The tint is still applied, and -1 there
     * makes applyTint read the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor)
    {
    	if (swatchColor != -1)
    	{
    		this. swatchColor = swatchColor;
	    	
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(this.swatchColor);
			
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(this.swatchColor);
    	}
		
		applyTint(tintColor);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout is set through the base class's setContentView hook, so the views below can
		// be found after this call.
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast19872_activity_title);

		// The controls come from a ViewStub filled with episode_controls. If inflating yields no
		// view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or their container opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved only once per instance, from the podcast activity's class name.
		if (activityId == -1)
			activityId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19872");

		if (savedInstanceState != null)
		{
			// The track from saved state is kept in trackIndex even when no playlist exists yet,
			// and onStart then shows it.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
	        		showTrack(trackIndex);
		}
		
		// Takes the shared current playlist and the intent's TRACK_INDEX extra; -1 from a missing
		// extra leaves the view empty.
		if (playlist != null &&
			trackIndex == -1)
		{
            Intent intent = getIntent();
	        if (intent != null)
	        {
	        	int index = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast19872_PlaylistManager.getCurrentPlaylist();
	        	showTrack(index);
	        }		
		}

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Volume keys then adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 applies the tint from the toolbar theme until a swatch tint arrives.
		applyTint(-1);		
	}

	/**
	 * The new intent is kept with setIntent, so later getIntent calls see it. The shared playlist
	 * replaces ours only when one exists, and a missing TRACK_INDEX keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null)
			return;

		setIntent(intent);		
		
		Playlist list = Podcast19872_PlaylistManager.getCurrentPlaylist();
		if (list != null)
			playlist = list;
		
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1)
        	showTrack(index);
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	    // Read back under the same key in onCreate; -1 is saved when no track is shown.
	    outState.putInt("Track", trackIndex);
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
	 * Called each time the screen becomes visible. Track texts come first; status, progress and
	 * menus fill in later as the service connections arrive. Binding and receiver registration are
	 * undone in onStop.
	 */
	@Override
    public void onStart()
    {
		super.onStart();

		if (playlist == null)
			playlist = Podcast19872_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			int index = -1;
			
	        // A track chosen earlier, from saved state or a new intent, wins over the intent's
	        // original extra.
	        if (this.trackIndex != -1)
	        {
	        	index = trackIndex;
	        	showTrack(index);
	        }
	        else
	        {
	            Intent intent = getIntent();
		        if (intent != null)
		        {
		        	index = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (index != -1)
			        	showTrack(index);
		        }		
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
				
		// The playback service is bound but not started here, so it is started only by
		// startAudioService. BIND_AUTO_CREATE creates it if it is not running.
		if (!audioServiceBound &&
			!audioServiceBinding)
		{
			audioServiceBinding = true;
			
			// build the intent object
            Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
	        audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			// bind the service with the intent params
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound. BIND_ADJUST_WITH_ACTIVITY lets the system
		// rank it by this activity's visibility.
		if (!cacheBound &&
			!cacheBinding)
		{
			cacheBinding = true;

			// build the intent object
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        
			// start the service with the intent params
			startService(cacheIntent);

			// bind the service with the intent params
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		else if (cacheBound &&
				 audioCacheService != null)
		{
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast19872_cache.dat");
		}

	    // Each receiver is registered only if onStop has cleared it, so repeated starts never add
	    // a duplicate.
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
	    
        // Does anything only if audioService is already set; onServiceConnected calls it again
        // once the bind completes.
        updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The save is requested while audioCacheService is still set, because the unbinding below
		// clears it.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbinding also covers a bind still in progress, so a late onServiceConnected does not
		// arrive after the screen has stopped.
		if (audioServiceBound || audioServiceBinding)
		{
	        unbindService(audioConnection);
	        
	        audioServiceBound = false;
	        audioServiceBinding = false;
	        audioService = null;
		}

		if (cacheBound || cacheBinding)
		{
	        unbindService(cacheConnection);
	        
	        cacheBound = false;
	        cacheBinding = false;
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
		
		// Clearing these references makes the lazy lookups find the views again next time.
		statusText = null;
	    seekBar = null;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);        
        
        // The items are kept so helpers can change their visibility outside the menu callbacks.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
		// Sharing is pinned to the toolbar with the share icon; with sharing disabled the item is
		// removed.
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
	        menu.removeItem(R.id.share);
		
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Example: service on index 4 of this playlist while index 2 is shown gives a visible
    	// item; without a playlist or service it is hidden.
    	if (gotoTrackItem != null)
    	{
    		if (playlist != null && audioService != null)
    		{
    	        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
    		    int newTrackIndex = playlist.getCurrentIndex();
    			boolean vis = playing && newTrackIndex != -1 && newTrackIndex != trackIndex;
		        gotoTrackItem.setVisible(vis);
    		}
    		else
		        gotoTrackItem.setVisible(false);
    	}
    	
		// Download options need downloadsEnabled, a bound cache and a playlist; without any of
		// them all three are hidden.
		if (downloadsEnabled &&
			audioCacheService != null &&
			playlist != null)
		{
			String file = getCurrentFile();
			
			AudioItem af = playlist.getItem(trackIndex);
			boolean downloadable = af != null && af.isRemote() && !audioCacheService.isCached(file);
			
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(file));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
			if (deleteItem != null)
				deleteItem.setVisible(downloadable && audioCacheService.isCached(getCurrentFile()));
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

    /**
     * Toolbar actions. Each handled id returns true; other ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		Intent intent;
        switch (item.getItemId())
        {
        	case R.id.preferences:
        	{
	            intent = new Intent(this, PodcastPreferences.class);
	            startActivity(intent);
	        	return true;
        	}
        	// Share text is the title, optional details in parentheses, then the URI, for example
        	// "Title (Artist, Album) uri" placed into the listening_to string. The date is added,
        	// after a comma when other details come first, only if it parses.
        	case R.id.share:
        	{
           		String text = "";
        		String activityName = getTitle().toString();
        		String postTitle = activityName;
        		if (playlist != null)
        		{
        			AudioItem item1 = playlist.getItem(trackIndex);
        			if (item1 != null)
        			{
        				String trackTitle = item1.title;
						String artist = item1.artist;
						String author = item1.album;
						String pubDate = item1.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						
						if (hasArtist ||
							hasAuthor ||
							hasPubDate)
						{
							trackTitle += " (";
							if (hasArtist)
							{
								trackTitle += artist;
								if (hasAuthor)
									trackTitle += ", " + author;
								if (hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAuthor)
							{
								trackTitle += author;
								if (hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasPubDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
									trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							trackTitle += ")";
						}
        				text = trackTitle + " " + item1.uri;
        			}
        			
    				// Once a playlist exists, the built text replaces the activity title, even
    				// when no item was found and the text is empty.
    				postTitle = text;
        		}
        		
	            intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, postTitle));
	            startActivity(intent);
	        	return true;
        	}
        	// Rewind works only while the service plays this playlist. It seeks to 0 and clears
        	// the saved position of the playlist's current item. The bar is reset only when that
        	// is the displayed track.
        	case R.id.rewind:
        	{
            	if (isPlaylistPlaying())
	            {
					audioService.seekTo(0);
	                if (audioCacheService != null &&
	                	playlist != null)
	                {
                		AudioItem currentItem = playlist.getCurrentItem();
                		if (currentItem != null)
                			audioCacheService.setProgress(currentItem.uri, 0);
	                }
	
			        if (getSeekBar() != null &&
	                    isCurrentTrackActive())
	                {
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	                }
	            }
        		return true;
        	}
        	case R.id.goto_current_track:
        	{
        		// Jumps to the playlist's current index; -1 or a missing playlist gives a toast
        		// instead.
        		if (playlist != null)
        		{
        			int index = playlist.getCurrentIndex();
        			if (index != -1)
        				showTrack(index);
        			else
        				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		}
        		else
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				
        		return true;
        	}
        	case R.id.download:
        	{
			    // Without a bound cache, the same download is requested by starting the cache
			    // service with a DOWNLOAD intent and AUTOPLAY false.
			    if (audioCacheService != null)
		        {
	            	audioCacheService.download(getCurrentFile(), false);
		        }
			    else
			    {
		        	// build the intent object
		            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
		            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);

		            // start the service with the intent params
		            startService(cacheIntent);
	            }
        		return true;
        	}
        	case R.id.cancel_download:
        	{
            	if (audioCacheService != null)
            		audioCacheService.cancelDownload(getCurrentFile());
        		return true;
        	}
        	case R.id.stop:
        	{
            	// Stop is sent only when the service holds this playlist, even if it is on another
            	// of its tracks.
            	if (isPlaylistPlaying())
	            {
		            // build the intent object
		            Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            
					// start the service with the intent params
					startService(serviceIntent);
	            }
        		return true;
        	}
        	case R.id.delete:
        	{
			    // Falls back to a DELETE intent to the cache service when it is not bound.
			    if (audioCacheService != null)
		        {
	            	audioCacheService.deleteCachedFile(getCurrentFile());
		        }
			    else
			    {
		        	// build the intent object
		            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());

		            // start the service with the intent params
		            startService(cacheIntent);
	            }

        		return true;
        	}
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Rebuilt on each long press. Ids 11 to 19 added here are handled in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null &&
			playlist != null)
		{
			AudioItem af = playlist.getItem(trackIndex);
			// Remote, not yet cached: download, cancel and stream options apply, along with pause
			// and stop when the service is on this track.
			if (af != null &&
				af.isRemote() &&
				!audioCacheService.isCached(getCurrentFile()))
			{
				if (downloadsEnabled && canDownload(getCurrentFile()))
				{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canPlayStream = audioCacheService != null;
				if (canPlayStream)
				{
					CacheState cacheStatus = getCacheStatus(getCurrentFile());
					if (cacheStatus == CacheState.STREAMING ||
						cacheStatus == CacheState.DOWNLOADING ||
						cacheStatus == CacheState.DOWNLOADED ||
						cacheStatus == CacheState.PLAYING ||
						cacheStatus == CacheState.PAUSED)
						canPlayStream = false;
				}
				if (canPlayStream)
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentTrackActive() &&
					audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() &&
					(audioService.isPlaying() ||
						audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// Local, asset or cached item. With no service, isCurrentTrackActive is false, so
				// only play is offered.
				if (audioService == null)
				{
					if (!isCurrentTrackActive() ||
						!audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isCurrentTrackActive() ||
						!audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackActive() &&
						audioService.isPlaying())
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() &&
						(audioService.isPlaying() ||
							audioService.isPaused()))
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind is offered only when the seek bar is past 0.
			if (seekBar != null &&
				seekBar.getProgress() > 0)
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

			if (audioCacheService.isCached(getCurrentFile()))
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}

    /**
     * Handles the ids 11 to 19 added in onCreateContextMenu; other ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
	        // Download and play. The pending intent that starts playback of this track gets a
	        // fresh request code, so it is not merged with other pending intents.
	        case 11:
	        {
	            if (playlist != null)
	            {
	            	AudioItem af = playlist.getItem(trackIndex);
	            	if (af != null)
	            	{
	                    int requestCode = RequestCodes.next();
				        PendingIntent pendingIntent = Podcast19872.createPlayPendingIntent(this, playlist, trackIndex, af.title, requestCode);
	
		                if (audioCacheService != null)
		                {
			            	audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
		                }
		                else
		                {
				        	// build the intent object
				            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
				            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
				            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);

				            // start the service with the intent params
				            startService(cacheIntent);
		                }
		                getActivityTitleForAnalytics();
		                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19872");
		                return true;
	            	}
	            }
        		return true;
	        }
	        case 12:
	        {
                if (audioCacheService != null)
                {
	            	audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
		        	// build the intent object
		            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
		            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);

		            // start the service with the intent params
		            startService(cacheIntent);
                }
        		return true;
	        }
	        case 13:
	        {
            	if (audioCacheService != null)
            		audioCacheService.cancelDownload(getCurrentFile());
        		return true;
	        }
	        // Always streams, whatever the preferred playMode.
	        case 14:
	        {
	            PlayerType player = PlayerType.STREAM;
	            startPlayback(player);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19872");
        		return true;
	        }
	        // Plays in the preferred playMode, as the play button does.
	        case 15:
	        {
	            PlayerType player = playMode;
	            startPlayback(player);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19872");
        		return true;
	        }
	        case 16:
	        {
	        	// Checked again because the state can change between showing the menu and
	        	// selecting the item.
	        	if (isCurrentTrackActive())
	        		pausePlayback();
        		return true;
	        }
        	case 17:
        	{
            	if (isPlaylistPlaying())
	            {
		            // build the intent object
		            Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            
					// start the service with the intent params
					startService(serviceIntent);
	            }
        		return true;
        	}
	        // Same rewind as the toolbar item: seek to 0, clear the saved position, and reset the
	        // bar if this track is active.
	        case 18:
	        {
            	if (isPlaylistPlaying())
	            {
					audioService.seekTo(0);
	                if (audioCacheService != null &&
	                	playlist != null)
	                {
                		AudioItem currentItem = playlist.getCurrentItem();
                		if (currentItem != null)
                			audioCacheService.setProgress(currentItem.uri, 0);
	                }
	
			        if (getSeekBar() != null &&
	                    isCurrentTrackActive())
	                {
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	        			
	        			return true;
	                }
	            }
        		return true;
	        }
	        case 19:
	        {
			    if (audioCacheService != null)
		        {
	            	audioCacheService.deleteCachedFile(getCurrentFile());
		        }
			    else
			    {
		        	// build the intent object
		            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());

		            // start the service with the intent params
		            startService(cacheIntent);
	            }
        		return true;
	        }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Plays the displayed track if it is a valid index. Local files and assets play directly.
     * Remote non-live items play from cache if cached, stream in STREAM mode, and otherwise start
     * a download whose call passes true, unlike the menu downloads, which pass false.
     */
    private void startPlayback(PlayerType player)
    {
		if (playlist != null &&
			playlist.isValidIndex(trackIndex))
		{
	        if (audioService != null)
	        {
				// set the playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
	        }
			
        	AudioItem af = playlist.getItem(trackIndex);
        	if (af != null)
        	{
				if (af.isLocalFile() ||
					af.isAsset())
				{
		        	// build the intent object
		            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		            // The seek bar gives the start position, e.g. 90000 ms, sent as SEEK_TO and
		            // also saved in the cache.
		            int position = getSeekPosition();
		            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
		            if (audioCacheService != null)
	        			audioCacheService.setProgress(af.uri, position);

		            updateStatusText(CacheState.PLAYING);

		            startAudioService(cacheIntent);
				}
				// it's an audio streaming track thats been downloaded or is planned to be downloaded
				// so use audio cache service
		        else if (!af.type.isLiveStream() &&
		        		 af.isRemote())
		        {
		            if (audioCacheService != null)
		            {				
		            	if (audioCacheService.isCached(af.uri))
		            	{
		            		// Track is in cache, play from cache
				        	// build the intent object
				            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
				            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				            int position = getSeekPosition();
				            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
		        			audioCacheService.setProgress(af.uri, position);

		                    // STREAMING is shown when the service is already streaming this same
		                    // file; otherwise PLAYING.
		                    updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

		                    startAudioService(cacheIntent);
		            	}
		                else if (player == PlayerType.STREAM)
		                {
				        	// build the intent object
				            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
				            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				            int position = getSeekPosition();
				            cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
		        			audioCacheService.setProgress(af.uri, position);

		                    // Shows PLAYING when the service already plays a local copy of this
		                    // file; otherwise STREAMING.
		                    updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);

		                    startAudioService(cacheIntent);
		                }
		                else
		                {
		                	// Try to download and play in background
		                	boolean canDownload = canDownload(af.uri);
			                if (canDownload)
			                {
				                String uri = af.uri;
	
								if (uri != null && uri.length() > 0)
					    		{
					    			// The download needs external storage, so without it only a
					    			// toast is shown and the position saved before is not sent.
					    			if (NetworkPolicy.isExternalStorageAvailable())
			                        {
					    				// The start position is saved before downloading, so
					    				// playback after the download starts from it.
					    				audioCacheService.setProgress(af.uri, getSeekPosition());
					    				boolean downloadStarted = audioCacheService.download(uri, true);
					    				if (!downloadStarted)
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			                        }
						            else
						            	Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					    		}
			                }
		                }
		            }
		            else
			            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		        }
			}
		}
    }

	@Override
	public void onBackPressed()
	{
		// finish runs first and the base class then handles back, so this screen always closes.
		this.finish();
		super.onBackPressed();
	}
	
    @Override   
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container used in onCreate.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each tick of the blinker toggles the current-time text between visible and invisible through
     * blinkOn; ticks do nothing until that text has been found.
     */
    private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
	    	if (currentTimeText != null)
	    	{
		        currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
		        blinkOn = !blinkOn;
	    	}
		}
	});
}
