/*
 * Shows one podcast episode from a shared playlist and controls its playback, streaming and
 * download through two bound services and three local broadcast receivers. onStart takes the
 * playlist from Podcast23636_PlaylistManager when none is held, loads the saved or requested
 * track, binds the audio and cache services and registers the receivers. onStop asks the cache to
 * save, unbinds, unregisters and drops the cached views. Every handler compares the service's
 * playlist and track index with this screen's playlist and trackIndex fields to decide whether an
 * event concerns the shown episode. The controls, status text, download bar and menus are
 * refreshed from service callbacks, broadcasts and user actions.
 */
package com.mivorio.dev430593.app578365;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast23636_Episode extends MivorioActivity {
            
    /**
     * Starts the shown track in the player mode that onStart read from preferences, then records a
     * play analytics event. playEpisode returns early when there is no playlist or trackIndex is
     * out of range, but the event is still tracked.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
            com.mivorio.dev430593.app578365.Analytics.trackEvent("Podcast Episode", "Play", "Podcast23636");
        }
    }

    /**
     * Set on the pause button, and on the buttons container while playing. pausePlayback ignores
     * the click unless the service holds this playlist at this track index.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs once bindService connects. The binder holds only a weak reference, so the service
        // can come back null; serviceBound then stays false and nothing else happens. Otherwise
        // the playlists are reconciled. When they match, the service's copy is adopted. When the
        // service is empty or idle, ours is handed over. When this screen has no playlist, the
        // service's is taken if it was set by this activity's class.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance held by the binder
            WeakBinder binder = (WeakBinder) service;
			
            audioService = (AudioService) binder.reference.get();
            if (audioService == null) {
                return;
            }
			
            serviceBound = true;
			
            // Refreshes the seek bar, the time texts and the play/pause buttons now that
            // audioService is set. It returns early if the seek bar view is missing.
            updateSeekBar();
			
            if (playlist != null) {
                // Hand our playlist to the service if its own one is empty
                // or not preparing, playing or paused.
				
                Playlist aPlaylist = audioService.getPlaylist();
				
                // For matching playlists the service's instance is reused, so index and state
                // changes made by the service are seen here. A different playlist that is
                // preparing, playing or paused is left in place, so the playback already running
                // keeps going.
                if ((aPlaylist != null) && (aPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        playlist = aPlaylist;
                    } else {
                        if (aPlaylist.state == AudioService.PlaybackState.Preparing ||
                            aPlaylist.state == AudioService.PlaybackState.Playing ||
                            aPlaylist.state == AudioService.PlaybackState.Paused) {
                            //Do nothing
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // A missing or empty service playlist is always replaced with this one, with
                    // player type 2.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
				
                // Rebuilds the options menu so that onPrepareOptionsMenu re-evaluates the
                // go-to-track and cache items with the service now bound.
                supportInvalidateOptionsMenu();
				
                // When the service is paused on this index, the item identities are compared
                // before stopBlinking is called. A paused item that merely shares the index then
                // leaves the time display alone.
                if (audioService != null && 
                    playlist.getCurrentIndex() == trackIndex && 
                    audioService.playbackState == AudioService.PlaybackState.Paused) {
					
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (audioItem.isSameAs(currentServiceItem)) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // If no playlist was specified check to see if the service
                // already has a playlist
                Playlist aPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only if
                // all of these hold: it is non-empty, it uses player type 2, and it names this
                // activity's class, exactly or through classNameFragment. loadTrack then shows
                // that playlist's current index.
                if (aPlaylist != null && aPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(aPlaylist.className) || activityClassName.contains(aPlaylist.classNameFragment)) {
                        playlist = aPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service's process is lost, not on unbindService. onStop clears the same
        // fields itself.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };
	
    /**
     * Null until audioServiceConnection gets an instance, and null again after onStop or a
     * disconnect. Code reading it has to handle null.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once an instance is obtained. serviceConnecting marks a
     * bindService call that may not have connected yet. onStart checks both so it binds once.
     * onStop unbinds when either is set, because a pending binding must be released too.
     */
    private boolean serviceBound;
    private boolean serviceConnecting;
    /**
     * The same pair for the cache service connection. cacheBound is set on connect even when the
     * weak reference is empty.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while it is null, and is
     * unregistered and nulled in onStop. The null check keeps a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * -1 means not yet looked up. onCreate resolves it through ActivityHelper.findActivityIndex,
     * and loadTrack uses it for the analytics category title.
     */
    int analyticsId = -1;
    // Menu items
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static, so all instances share it. It gates the download entries in the context menu and the
     * cache items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled;
    /**
     * Static and shared by all instances. isParentReachable queries it with the key "material".
     */
    private static NavigationChecker parentChecker = new NavigationChecker();
	
    // Controls
    private ProgressBar downloadProgress;
    /**
     * Looked up lazily by getSeekBar, fetched again by every updateSeekBar call, and set to null
     * in onStop. Direct reads of the field must expect null after a stop.
     */
    private android.widget.SeekBar seekBar;
    private TextView statusText;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    private View buttonsView;
    private android.widget.TextView timeCurrentText; // TextView displaying the current time of the current track
    private android.widget.TextView timeTotalText;   // TextView to display the total time of the current track

    // Track information
    private Playlist playlist;
    /**
     * Index of the shown episode, -1 until loadTrack accepts one. It is saved under "Track" in
     * onSaveInstanceState and compared with both the service's trackIndex and the playlist's
     * current index.
     */
    private int trackIndex = -1;
    /**
     * Each blink run applies this visibility and then inverts it.
     */
    private boolean blinkVisible;
    /**
     * The last toolbar body color from onToolbarSwatchReady, which paints it onto the controls and
     * header backgrounds.
     */
    private int toolbarColor;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;

    /**
     * Color that applyToolbarColor applies to the control icons and texts. It keeps its previous
     * value when the theme path finds no toolbar theme.
     */
    private int currentColor = 0xdfffffff;
    /**
     * onStart replaces it with PodcastPreferences.getDefaultPlayMode. The play button and the
     * context menu's Play entry use it, while the Stream entry always passes STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks the view up once and caches it in the field, but can still return null when the layout
     * has no seekbar. Callers check the return value and then use the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
		
        return seekBar;
    }
    
    /**
     * Returns the cached status of the specified file, or the supplied default
     * status when the cache has none for it.
     */
    private CacheItem.CacheState getCacheStatus(String fileName, CacheItem.CacheState defaultStatus) {
        // Without a cache service the status counts as NONE, so the default is returned. Example:
        // during playback, a file with status NONE yields the PLAYING default passed by
        // updatePlaybackState, while a DOWNLOADED file shows DOWNLOADED instead.
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : defaultStatus;
    }

    /**
     * Tints the play and pause icons and recolors the five text views. A color of -1 resolves the
     * toolbar text color from the theme attribute; if that attribute resolves to 0, currentColor
     * is left unchanged. Any other value is stored in currentColor directly.
     */
    private void applyToolbarColor(int color) {
        // Indicates:
        // -1 - Use theme toolbar text color
        // any other value - Use this color
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
                currentColor = color;
            }
        } else {
            currentColor = color;
        }
        
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and fills it with the given color.
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);            
        }
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);            
        }
        
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
    }

    /**
     * Starts the service so that it receives the intent's extras, and binds only when not yet
     * bound. When already bound, only the seek bar is refreshed, because onServiceConnected, which
     * also refreshes it, runs only for a new binding.
     */
    private void startAndBindAudio(Intent intent) {
        /* Start the service */
        startService(intent);

        if (!serviceBound) {
            serviceConnecting = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an item only when no item with that id exists, so filling the same menu again creates
     * no duplicate entries. Group and order are both 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the text, and every other state shows its own label. The view is
     * looked up lazily again after onStop nulls the field.
     */
    private void setStatusFromCache(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (android.widget.TextView) findViewById(R.id.status_text);
        }
	    				
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Picks how to play the shown track. Local files, assets and cached remote files go straight
     * to the service, starting at the seek bar position. Uncached remote files are streamed when
     * playerType is STREAM; in any other mode, a download starts if the cache allows it. Each path
     * that starts the service first stores the seek position as the file's cached progress.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed over first, so the TRACK_INDEX extra sent below refers to this
        // playlist.
        if (audioService != null) {
            // If there's an existing playlist it will be replaced
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            /* Start the service */
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            // Playback resumes from the seek bar's millisecond position. For example, a bar at
            // 90000 starts a minute and a half in, while 0 starts from the beginning.
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, seekTo);
            }

            setStatusFromCache(CacheItem.CacheState.PLAYING);
            startAndBindAudio(intent);
            return;
        }

        // Only items that are neither local nor assets get here. An item that is also not remote
        // can be neither streamed nor downloaded, so it is ignored.
        if (audioItem.isLocalFile() || !audioItem.isRemote()) {
            return;
        }

        // Remote items need the cache service to tell cached files from uncached ones. Without it
        // the user gets a toast and nothing starts.
        if (audioCacheService == null) {
            Toast.makeText(this,
                R.string.error_unable_to_access_cache,
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (audioCacheService.isCached(audioItem.uri)) {
            /* Start the service */
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);

            audioCacheService.setProgress(audioItem.uri, seekTo);

            // The status shows STREAMING only when the service is already streaming this same
            // file; otherwise it shows PLAYING.
            setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAndBindAudio(intent);

            return;
        }

        // For an uncached remote item in stream mode, the status shows PLAYING only if the service
        // already has this file prepared. Otherwise it shows STREAMING until the service
        // broadcasts a new state.
        if (playerType == PlayerType.STREAM) {
            /* Start the service */
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);

            audioCacheService.setProgress(audioItem.uri, seekTo);
            setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPrepared() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAndBindAudio(intent);

            return;
        }

        // Download path. It starts only when canStartDownload finds the file not queued,
        // downloading, downloaded or playing, the URL is non-empty, and external storage is
        // available. The seek position is saved first so that later playback resumes there. A
        // false return from download shows an error toast.
        String url = audioItem.uri;
        if (canStartDownload(url) && url != null && url.length() > 0) {
            if (!NetworkPolicy.isExternalStorageAvailable()) {
                Toast.makeText(this,
                    R.string.error_external_storage_not_available,
                    Toast.LENGTH_LONG
                ).show();
                return;
            }
			
            audioCacheService.setProgress(audioItem.uri, getSeekProgress());
			
            if (!audioCacheService.download(url, true)) {
                Toast.makeText(this,
                    R.string.error_unable_to_start_download,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible at a time. The buttons container also switches its
     * click listener, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Set the OnClickListener depending on playing status
            buttonsView.setOnClickListener(playing ? pauseClickListener  : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a cache service. Any other status, such as NONE, CANCELLED or ERROR,
     * allows a download.
     */
    private boolean canStartDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fileName);

        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }

    /** Shows the details of the track at the given index. */
    private void loadTrack(int index) {
        String trackTitle;
        String trackDescription;
        String pubDateFormatted = "";

        // Nothing changes, trackIndex included, when there is no playlist or the index has no
        // item. Callers can therefore pass the -1 that a missing intent extra yields.
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        // trackIndex is set before the views are filled because the helpers called below, such as
        // getCurrentFileName and updateCacheMenuItems, read it.
        trackIndex = index;
		
        // Get the relevant data from the AudioItem
        trackTitle = item.title;
        trackDescription = item.description;
			
        // Create human-readable formatted date
        if ((item.date != null) && (item.date.length() > 0)) {
            // A parsed date is shown as an abbreviated relative span with minute resolution,
            // measured against the current time. A date that cannot be parsed is shown as the raw
            // feed text.
            Date dtPubDate = DateParser.parse(item.date);
            Date dtNow = new Date();
			
            if (dtPubDate != null) {
                CharSequence c = DateUtils.getRelativeTimeSpanString(dtPubDate.getTime(),
                    dtNow.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
					
                pubDateFormatted = c.toString();
            } else {
                pubDateFormatted = item.date;
            }
        }

        // Title
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(trackTitle);
        }

        // Track number
        TextView trackNumberTextView = (TextView) findViewById(R.id.track_text);
        String trackNumber;
        if ((trackIndex != -1) && (playlist != null)) {
            // The number is one-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y string.
            trackNumber = getString(R.string.x_of_y, trackIndex+1, playlist.size());

            if (trackNumberTextView != null) {
                trackNumberTextView.setText(trackNumber);
                trackNumberTextView.setVisibility(View.VISIBLE);
            }
        } else {				
            if (trackNumberTextView != null) {
                trackNumberTextView.setVisibility(View.GONE);
            }
        }
		
        // Published date
        TextView pubDateTextView = (TextView) findViewById(R.id.date_text);
        if ((pubDateFormatted != null) && (pubDateFormatted.length() > 0)) {
            if (pubDateTextView != null) {
                pubDateTextView.setText(pubDateFormatted);
                pubDateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (pubDateTextView != null) {
                pubDateTextView.setVisibility(View.GONE);
            }
        }
		
        // Description
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // Only a null description falls back to the placeholder; an empty one is shown as it
            // is.
            if (trackDescription == null) {
                trackDescription = getString(R.string.no_description);
            }
            descriptionTextView.setText(trackDescription);
        }

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = (View) findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if ((artist != null) && (artist.length() > 0)) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
		
        // The status text is taken from the cache. The download bar is hidden unless this file is
        // downloading, so a bar left over from another episode disappears.
        updateCacheStatus(item.uri);

        CacheItem.CacheState cacheStatus = getCacheItemStatus(item.uri);
        if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // item.duration is multiplied by 1000 to match the millisecond positions used elsewhere; a
        // 1800 duration gives a max of 1800000. With no positive duration, the previous max and
        // total text stay as they were.
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatDuration(item.duration));
			
            if (getSeekBar() != null) {
                // Use the duration given in the feed
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Get any saved progress
        restoreCacheProgress(item.uri);
		
        // These run last because they depend on trackIndex and the cache status set above.
        updateGoToTrackItem();
        updateCacheMenuItems();
        updatePlaybackState();

        getActivityTitleForAnalytics();
        com.mivorio.dev430593.app578365.Analytics.trackEvent("Podcast " + "(" + ActivityHelper.getActivityTitle(this, analyticsId) + ")",
            "Show Track",
            trackTitle);
    }
	
    /**
     * True when the bound service holds this same playlist, whatever its state or current track.
     * isPlayingThisTrack also requires a matching index.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
	
    /**
     * Only DOWNLOADING counts, not QUEUED, unlike isQueuedOrDownloading, which the context menu
     * and onPrepareOptionsMenu use.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
    }
	
    /**
     * Whether the playlist's current index is the track shown here.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
	
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }
	
    /**
     * True whenever the service holds this playlist at this track index, whether it is playing,
     * paused or stopped. Callers test isPlaying or isPaused separately.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && 
            playlist != null && 
            playlist.isSamePlaylist(audioService.getPlaylist()) && 
            audioService.trackIndex == trackIndex);
    }
	
    /**
     * Acts only when the service holds this playlist at this track, so a tap never pauses another
     * episode. The cache marks the file PAUSED before the PAUSE intent reaches the service.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
			
        if (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
            return;
        }

        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
        }

        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }
	
    /**
     * Null or empty names never match, although getCurrentFileName returns an empty string when no
     * track is shown.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName()));
    }

    /**
     * Returns NONE when there is no cache service. Unlike getCacheStatus, it substitutes no
     * default.
     */
    private CacheItem.CacheState getCacheItemStatus(String fileName) {
        return (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }	

        return 0;
    }
	
    private void setStatusText(String statusMessage) {
        if (statusText == null) {
            statusText = (android.widget.TextView) findViewById(R.id.status_text);
        }
	    				
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * The shown item's uri, which keys cache status, stored progress and broadcast matching. It is
     * empty when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                url = item.uri;
            }
        }

        return url;
    }

    /**
     * Does nothing without a cache service, which leaves the previous status text on screen.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fileName);
            setStatusFromCache(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
				
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the stored progress for the file. A positive value is applied to the seek bar and the
     * current-time text; zero or less leaves both unchanged.
     */
    private void restoreCacheProgress(String fileName) {
        if (audioCacheService != null) {
            // Get any saved progress
            int bytesReceived = audioCacheService.getProgress(fileName);
            if ((bytesReceived > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(bytesReceived);
                setCurrentTime(FormatUtils.formatDurationMillis(bytesReceived));
            }
        }
    }

    /**
     * The item is visible when the service plays this playlist but its current index differs from
     * the shown track. The menu is invalidated only when visibility actually changes, which avoids
     * a rebuild on every broadcast.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && 
                ((trackIndex != -1) && (isPlaylistPlaying()) && !isCurrentTrack());
			
            if (visible != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if ( timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
				
        if (timeTotalText != null) {
            timeTotalText.setText(timeString);
        }
    }
	
    /**
     * Works out each cache item's visibility and invalidates the menu once if any of them changed.
     * Without a cache service or playlist, all three are hidden. Example: a remote, uncached file
     * with status NONE shows download and hides cancel. While DOWNLOADING, canStartDownload fails,
     * so download hides and cancel shows.
     */
    private void updateCacheMenuItems() {
        boolean menuChanged = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean knownItem = ((item != null) && (item.isRemote()));
            boolean isCached = knownItem && audioCacheService.isCached(fileName);

            if (downloadItem != null) {
                boolean bWasVisible = downloadItem.isVisible();
                boolean bShouldBeVisible = knownItem && 
                    !isCached && 
                    canStartDownload(fileName);
		
                if (bWasVisible != bShouldBeVisible) {
                    downloadItem.setVisible(bShouldBeVisible);
                    menuChanged = true;
                }
            }
					
            if (cancelDownloadItem != null) {
                boolean bWasVisible = cancelDownloadItem.isVisible();
                boolean bShouldBeVisible = knownItem && !isCached && isDownloading(fileName);
				
                if (bWasVisible != bShouldBeVisible) {
                    cancelDownloadItem.setVisible(bShouldBeVisible);
                    menuChanged = true;
                }
            }
					
            if (deleteItem != null) {
                boolean bWasVisible = deleteItem.isVisible();
                boolean bShouldBeVisible = knownItem && !isCached && audioCacheService.isCached(getCurrentFileName());

                if (bWasVisible != bShouldBeVisible) {
                    deleteItem.setVisible(bShouldBeVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null) {
                boolean bWasVisible = downloadItem.isVisible();
                if (bWasVisible) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
					
            if (cancelDownloadItem != null) {
                boolean bWasVisible = cancelDownloadItem.isVisible();
                if (bWasVisible) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
					
            if (deleteItem != null) {
                boolean bWasVisible = deleteItem.isVisible();
                if (bWasVisible) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrentText == null) {
            timeCurrentText = (android.widget.TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(timeString);
        }
    }

  /**
   * Maps the service state onto the controls. Playing refreshes the seek bar and shows the cache
   * status, defaulting to PLAYING. Paused shows PAUSED. Stopped resets progress and shows the
   * cache status, defaulting to STOPPED, which clears the text. Preparing shows buffering for an
   * uncached remote item. The play/pause buttons follow the service's playing flag whichever track
   * it holds.
   */
  private void updatePlaybackState() {
    if (audioService == null) {
      return;
    }

    updatePlayPauseButtons(audioService.isPlaying());

    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
    if (playbackState == AudioService.PlaybackState.Playing) {
      updateSeekBar();

      startBlinking();
      CacheItem.CacheState status = getCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
      setStatusFromCache(status);
    } else if (playbackState == AudioService.PlaybackState.Paused) {
       stopBlinking();
      CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
      setStatusFromCache(status);
    } else if (playbackState == AudioService.PlaybackState.Stopped) {
      resetProgress();
      startBlinking();
      CacheItem.CacheState status = getCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
      setStatusFromCache(status);
    } else if (playbackState == AudioService.PlaybackState.Preparing) {
      startBlinking();

      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if ((item != null) && (item.isRemote())) {
          if ((audioCacheService == null) || !audioCacheService.isCached(item.uri)) {
            setStatusText(getString(R.string.buffering));
          }

        }
      }
    }

  }

    /**
     * Zeroes the seek bar and the current-time text but leaves the total time as it is.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00"); // Reset the currentTime TextView
    }

    /**
     * Runs on the UI thread through postDelayed and posts itself again every 1000 ms while the
     * service plays, so the chain ends on its own after a pause or stop. It moves the bar only
     * when the service holds this playlist at this track. Once onStop nulls seekBar, the next run
     * ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && 
                (audioService != null) && 
                (audioService.isPlaying() || audioService.isPaused())) {
                boolean thisTrackPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && 
                    (audioService.trackIndex == trackIndex);
				
                if (thisTrackPlaying) {
                    int pos = audioService.getPosition();
					
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatDurationMillis(pos)); // Set currentTime TextView
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Continue while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /* Blinks the TextView that displays the track's current time while playback is paused. */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {

            // Does nothing until setCurrentTime has looked up timeCurrentText. blinkVisible holds
            // the state to show on this run and is then inverted.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? android.view.View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            if (timeCurrentText != null) {
                blinkRunnable.stop();
                timeCurrentText.setVisibility(View.VISIBLE); // Leave the time visible
            }
        }
    }

     /**
      * Syncs the seek bar with the service. If the service is prepared on this playlist and track,
      * the max and position come from the service in milliseconds, and the progress updater starts
      * while playing. Otherwise the shown item's cached position is shown, or 0. The user-seek
      * listener is installed again on every call.
      */
     private void updateSeekBar() {
	
        // Always looked up afresh, replacing the field that onStop clears.
        seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        Playlist aPlaylist = playlist;

        boolean thisPlaylistPlaying = (aPlaylist != null && aPlaylist.isSamePlaylist(audioService.getPlaylist()));
        boolean thisTrackPlaying = thisPlaylistPlaying && (audioService.trackIndex == trackIndex);

        if (audioService.isPrepared() && thisTrackPlaying) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            int pos = audioService.getPosition();
            String timeString;
            if (pos > 0) {
                seekBar.setProgress(pos);
                timeString = FormatUtils.formatDurationMillis(pos);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }

            setCurrentTime(timeString); // Set currentTime TextView

            // The total text falls back to 0:00 when the service reports no positive duration.
            timeString = "0:00";
            duration = audioService.getDuration();
            if (duration > 0) {
                timeString = FormatUtils.formatDurationMillis(duration);
            }
            setTotalTime(timeString);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // This branch leaves the max alone, so it keeps the feed duration that loadTrack set.
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                // If not playing or this is not the currently playing track restore saved
                // progress or reset
                int bytesReceived = audioCacheService.getProgress(item.uri);
					
                String timeString = "0:00";
                if (bytesReceived > 0) {
                    seekBar.setProgress(bytesReceived);
                    timeString = FormatUtils.formatDurationMillis(bytesReceived);
                } else {
                    seekBar.setProgress(0);
                }
					
                setCurrentTime(timeString); // Set currentTime TextView						
            } else {
                seekBar.setProgress(0);
            }
        }

        // Listen for changes made by the user
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int seekPos, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (playlist != null && 
                        playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        audioService.trackIndex == trackIndex) {
                        audioService.seekTo(seekPos);
                    }
                    setCurrentTime(FormatUtils.formatDurationMillis(seekPos)); // Set currentTime TextView

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileName(), seekPos);
                    }
                }
            }
        });

        // Uses thisTrackPlaying, so another track of the same playlist playing still shows the
        // play button here.
        boolean isPlaying = audioService.isPlaying() && thisTrackPlaying;

        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Handles the audio service broadcasts registered in onStart. STATE_CHANGED updates the
     * controls only for player type 2 when the current item is the shown track; any other state
     * change resets progress and shows the play button. POSITION_CHANGED tracks the shown file,
     * TRACK_CHANGED follows the service to another track of this playlist, and ERROR shows the
     * error status while bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
			
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playerTypeAtStateChange = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
				
                if (playerTypeAtStateChange == 2 &&
                    playlist != null && 
                    currentItem != null && 
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem())) {

                    // valueOf throws for a name that is not a PlaybackState, and for a missing
                    // STATE extra, so the sender must put a PlaybackState name there.
                    AudioService.PlaybackState backState = AudioService.PlaybackState.valueOf(playbackState);
                    updatePlayPauseButtons(backState == AudioService.PlaybackState.Playing);
						
                    if (backState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        startBlinking();
                        CacheItem.CacheState status = getCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                        setStatusFromCache(status);
                    } else if (backState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                        setStatusFromCache(status);
                    } else if (backState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        CacheItem.CacheState status = getCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                        setStatusFromCache(status);
                    } else if (backState == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && (item.isRemote())) {
                                if ((audioCacheService == null) || !audioCacheService.isCached(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }

                            }
                        }
                    }
						
                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // A state change for another player, item or index means this episode is not
                    // the active one, so its controls return to the stopped look.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
					
                // Only positions for the shown file's uri move the bar. Each position is also
                // stored as the file's cached progress, so the screen shows it again when
                // revisited.
                if (isCurrentFile(fileName)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(FormatUtils.formatDurationMillis(seekPos)); // Set currentTime TextView
                    }
					
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPos);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);

                // Ignored when the index is already shown or the service holds another playlist.
                // loadTrack itself ignores an index that has no item.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // The broadcast is not matched against the shown file; the error status only
                // requires the audio service to be bound.
                if ((audioService != null)) {
                    setStatusFromCache(CacheItem.CacheState.ERROR);
                }
            }
        }
	    	
    }
	
    /**
     * Reacts to downloader broadcasts only for the shown file, matching FROM_URI against
     * getCurrentFileName.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			
            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0L);

                    // With a known total, the status shows progress of total and the bar fills,
                    // both values going through FormatUtils.toIntChecked first. The bar hides once
                    // progress reaches total, for example 5000000 of 5000000. A total of 0 shows
                    // only the bytes received so far.
                    if (total > 0L) {
                        setStatusText(FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						
                        int iProgress = FormatUtils.toIntChecked(progress);
                        int iTotal = FormatUtils.toIntChecked(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
						
                        if (downloadProgress != null) {
                            downloadProgress.setMax(iTotal);
                            downloadProgress.setProgress(iProgress);
                            downloadProgress.setVisibility(iProgress < iTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message from the broadcast fills the error_message format;
                        // otherwise the generic ERROR label is shown.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }		
    }

    /**
     * Reacts to cache service broadcasts. LOADED refreshes the menu; every other action applies
     * only to the shown file, matched by uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (fileName != null) {
                    // These are the two cache files that onStart and the cache connection switch
                    // to or preload.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast23636_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    String currentFileName = getCurrentFileName();
                    if (fileName.equals(currentFileName)) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || 
                "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    String currentFileName = getCurrentFileName();
                    if (fileName.equals(currentFileName)) {
                        // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar hides, the
                        // menu moves to the cached state and the status shows DOWNLOADED.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusFromCache(CacheItem.CacheState.DOWNLOADED);

                        if ((audioCacheService != null) && (playlist != null)) {
                            // -1 marks "no audio service on this track". In that case only the status is saved
                            // and the stored position is kept.
                            int progress = (int)(isPlayingThisTrack() ? audioService.getPosition() : -1);
                            if (progress != -1) {
                                audioCacheService.setStatusProgress(fileName, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				
                if (fileName != null &&
                    fileName.length() > 0 &&
                    fileName.equals(getCurrentFileName())) {
                    // The deleted notice stays for 4500 ms. The text then reverts to PLAYING or
                    // PAUSED from the service, or else to the status stored in the cache, and the
                    // menu is refreshed at the same moment.
                    setStatusText(context.getString(R.string.status_deleted));
						
                    // Revert to the status after a short delay
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromCache(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusFromCache(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        // Revert to the saved status
                                        setStatusFromCache(audioCacheService.getStatus(getCurrentFileName()));
                                    }							
                                } else if (audioCacheService != null) {
                                    // Revert to the saved status
                                    setStatusFromCache(audioCacheService.getStatus(getCurrentFileName()));
                                }

                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
						
                    Toast.makeText(Podcast23636_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    String stateString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                    if (stateString != null) {
                        // valueOf requires the STATUS extra to be a CacheState name.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(stateString);					
						
                        setStatusFromCache(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the context menu for the play, pause and buttons views registered in onCreate. With a
     * cache service and playlist, an uncached remote item offers several entries: download choices
     * when allowed, cancel while queued or downloading, stream unless the cache shows active use,
     * and pause or stop for its live playback. Other items get play, pause and stop from the
     * service state. Rewind needs a moved bar, and delete a cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
			
        if (menu == null) {
            return;
        }

        // title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu shows only its header title.
        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        boolean knownItem = ((item != null) && (item.isRemote()));

        if (knownItem && !audioCacheService.isCached(getCurrentFileName())) {
            if (downloadEnabled && canStartDownload(getCurrentFileName())) {                
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileName())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String fileName = getCurrentFileName();
            CacheItem.CacheState status;
            // The assignment inside the condition reads the status once and then tests it against
            // each listed state.
            boolean bCanStream = (audioCacheService != null) && 
                ((status = audioCacheService.getStatus(fileName)) != CacheItem.CacheState.STREAMING &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING &&
                status != CacheItem.CacheState.PAUSED);
			
            if (bCanStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
			
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);                    
            }
        }
		
        // Reads the seekBar field directly, which is null after onStop until it is looked up
        // again.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
			
        // Delete is offered for any cached file, remote or not.
        if (audioCacheService.isCached(getCurrentFileName())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }		
    }

    /**
     * Ids match those added in onCreateContextMenu. Download and play, Stream and Play break out
     * of the switch and record the play analytics event; the other cases return at once. Download,
     * download-and-play and delete start AudioCacheService with an intent when the service is not
     * bound.
     */
    @Override
        public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }

                // A fresh request code keeps this PendingIntent distinct, because PendingIntents
                // that differ only in their extras are otherwise treated as the same one.
                int requestCode = RequestCodes.next();

                PendingIntent autoPlayIntent = Podcast23636.createPendingPlayIntent(Podcast23636_Episode.this, playlist, trackIndex, audioItem.title, requestCode);

                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileName(),
                        false,
                        true,
                        autoPlayIntent);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                break;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 14: // Stream
                playEpisode(PlayerType.STREAM);
                break;
            case 15: // Play
                playEpisode(playerMode);
                break;
            case 16: // Pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                // Seeks the service to 0 whenever it holds this playlist, and zeroes the stored
                // progress of the playlist's current item. The bar here resets only when that item
                // is the shown track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
						
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
						
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
			
        getActivityTitleForAnalytics();
        com.mivorio.dev430593.app578365.Analytics.trackEvent("Podcast Episode", "Play", "Podcast23636");

        return true;
    }

    /**
     * Sets up the controls before any service is bound. It inflates the episode controls into the
     * ViewStub, wires the play and pause listeners, and registers the control views for the
     * context menu. Loading the track and binding the services happen in onStart.
     */
    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a new broadcast manager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23636_activity_title);

		
        // Music controls
        android.view.ViewStub viewStub = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // The inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Resolved once per instance. The index identifies this podcast activity for
        // ActivityHelper's title lookup in loadTrack.
        if (analyticsId == -1) {
            analyticsId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast23636");
        }

        // Restore the trackIndex, then reload if necessary
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
				
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Only try to restore the playlist if there is one and no saved trackIndex
        if (playlist != null && trackIndex == -1) {
            // If a track was requested when the Activity is launched restore it
            Intent intent = getIntent();
			
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast23636_PlaylistManager.getCurrentPlaylist();
					
                loadTrack(index);
            }
        }

        // onDelayedAdLoad requests the banner again for the same container.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContainer);

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // Set text colors to defaults.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Keeps references to the go-to-track and cache items so later updates can toggle them without
     * inflating again. The share item is shown as an action when shareEnabled is true.
     */
    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            // Locate the share MenuItem
            MenuItem item = menu.findItem(R.id.share);

            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Removed rather than hidden, so the share id cannot be selected at all when sharing
            // is off.
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Responsible for handling the selection of a menu item. */
    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
		
        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
						
                    if (audioCacheService != null && playlist != null) {
                        AudioItem pli = playlist.getCurrentItem();
                        if (pli != null) {
                            audioCacheService.setProgress(pli.uri, 0);
                        }
                    }
						
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            // Builds "title (author, album, date) uri" from whichever parts exist; an item with
            // only a parseable date gives "title (date) uri". Without a playlist the activity
            // title is shared instead. With a playlist but no item at trackIndex, an empty string
            // is shared.
            case R.id.share:
                String itemName = getTitle().toString();

                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
						
                    if (audioItem != null) {
                        String episodeTitle;
                        String author;
                        String album;
                        String pubDate;
						
                        episodeTitle = audioItem.title;
                        author = audioItem.artist;
                        album = audioItem.album;
                        pubDate = audioItem.date;
							
                        boolean bHasAuthor = (author != null && author.length() > 0);
                        boolean bHasAlbum = (album != null && album.length() > 0);
                        boolean bHasPubDate = (pubDate != null && pubDate.length() > 0);
							
                        if (bHasAuthor || bHasAlbum || bHasPubDate) {
                            String details = episodeTitle + " (";
								
                            if (bHasAuthor) {
                                details = details + author;
									
                                if (bHasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (bHasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (bHasAlbum) {
                                details = details + album;
									
                                if (bHasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (bHasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle = details + ")";
                        }

                        shareText = episodeTitle + " " + audioItem.uri;
                    }
                    itemName = shareText;
                }
				
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, itemName));
                startActivity(intent);

                return true;
            // Jumps to the playlist's current index. A -1 index or a missing playlist shows a
            // toast instead.
            case R.id.goto_current_track:
                String errorString = null;
                if (playlist != null) {
                    int newTrackIndex = playlist.getCurrentIndex();

                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    } else {
                        errorString = getString(R.string.no_current_track);
                    }
                } else {
                    errorString = getString(R.string.error_no_playlist);
                }

                if (errorString != null) {
                    Toast.makeText(this,
                        errorString,
                        Toast.LENGTH_LONG
                    ).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets visibility on every menu preparation, unlike the update helpers, which compare first.
     * Go-to-track needs the service on this playlist and a current index that is neither -1 nor
     * the shown one. The cache items need downloadEnabled, the cache service and a playlist, and
     * are hidden otherwise.
     */
    @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
			
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
				
                goToTrackItem.setVisible(isSamePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean knownItem = ((item != null) && (item.isRemote()));
            boolean isCached = knownItem && audioCacheService.isCached(fileName);
			
            if (downloadItem != null) {
                downloadItem.setVisible(knownItem && !isCached && canStartDownload(fileName));
            }
					
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(knownItem && !isCached && isQueuedOrDownloading(fileName));
            }
					
            if (deleteItem != null) {
                deleteItem.setVisible(knownItem && !isCached && audioCacheService.isCached(getCurrentFileName()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
					
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
					
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
			
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a new intent delivered to the existing instance. The manager's current playlist
     * replaces ours when present, and a given TRACK_INDEX is loaded at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // To ensure the activity starts again with this intent set it here
            setIntent(intent);

            Playlist newPlaylist = Podcast23636_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {                
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

  @Override
  public void onPause() {
    super.onPause();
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
   * Only the track index is saved; onStart gets the playlist back from
   * Podcast23636_PlaylistManager.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Save the current trackIndex
			
    savedInstanceState.putInt("Track", trackIndex);
  }

  /**
   * Loads the playlist and track, then binds whichever services have no active or pending binding,
   * registers any missing receivers, and finally calls updateSeekBar. That last call does nothing
   * until the audio service has connected. A cache service that is already bound is switched back
   * to this screen's cache files.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Ensure that we have a playlist
    if (playlist == null) {
      playlist = Podcast23636_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      // Ensure that the correct track is showing
      int initialTrackIndex = -1;
				
      if (trackIndex != -1) {
        initialTrackIndex = trackIndex;
        loadTrack(initialTrackIndex);
      } else {
					
        // Get the requested track index from the launching intent
        Intent intent = getIntent();
        if (intent != null) {
          initialTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        }
			
        if (initialTrackIndex != -1) {
          loadTrack(initialTrackIndex);
        }
      }
    }
		
    // Read on every start, so a preference changed elsewhere applies when the user returns.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !serviceConnecting) {
      serviceConnecting = true;
			
      // The audio service is only bound here; startService is called when play, pause or stop is
      // requested.
      Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    // Bind to the audio cache service
    if (!cacheBound && !cacheConnecting) {
      cacheConnecting = true;
				
      Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // until it stops itself.
      startService(intent);
				
      // BIND_IMPORTANT raises the service's process priority to match this client's foreground
      // importance.
      bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast23636_cache.dat");
    }


    // Audio receiver
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
					
      // Instantiates a new AudioServiceReceiver
      audioReceiver = new AudioServiceReceiver();
			
      if (audioReceiver != null) {
        // Registers the AudioServiceReceiver and its intent filters
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    // File downloader receiver
    if (downloaderReceiver == null) {
      IntentFilter fileDownloadedFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
      fileDownloadedFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
      fileDownloadedFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
      fileDownloadedFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
      fileDownloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
					
      // instantiate a new FileDownloaderReceiver
      downloaderReceiver = new FileDownloaderReceiver();
			
      if (downloaderReceiver != null) {
        // Register the FileDownloaderReceiver and its intent filters
        localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloadedFilter);
      }
    }

    // Cache receiver
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
					
      // instantiate a new AudioCacheServiceReceiver
      cacheReceiver = new AudioCacheServiceReceiver();
			
      if (cacheReceiver != null) {
        // Register the AudioCacheServiceReceiver and its intent filters
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
		
    updateSeekBar();
  }

  /**
   * Asks AudioCacheService to save while audioCacheService is still set, then tears down the
   * bindings and receivers so no callback or broadcast reaches the stopped screen. statusText and
   * seekBar are nulled so they are looked up again after a restart.
   */
  @Override
  public void onStop() {
    super.onStop();

    AudioCacheService.requestSave(this, audioCacheService);

    // Unbind from the audio service
    if (serviceBound || serviceConnecting) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceConnecting = false;
      audioService = null;
    }

    if (cacheBound || cacheConnecting) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheConnecting = false;
      audioCacheService = null;
    }

    // Unregister the receivers
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
		
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    statusText = null;
    seekBar = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23636_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

           @Override
           protected boolean isToolbarEnabled() {
               return true;
           }

           /**
            * Paints the controls and header backgrounds with the body color unless it is
            * 0xffffffff. It then applies the title color to the icons and texts; a title color of
            * -1 makes applyToolbarColor use the theme's toolbar text color.
            */
           @Override
           protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
               if (bodyColor != 0xffffffff) {
                   toolbarColor = bodyColor;

                   LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
                   if (controls != null) {
                       controls.setBackgroundColor(toolbarColor);
                   }

                   controls = (LinearLayout) findViewById(R.id.episode_header);
                   if (controls != null) {
                       controls.setBackgroundColor(toolbarColor);
                   }
               }

               applyToolbarColor(titleColor);
           }

    /**
     * On connect, selects audio_cache.dat, preloads this podcast's cache file and shows the shown
     * item's cache status. Saved progress is restored only when the audio service is not on this
     * playlist and track; otherwise updateSeekBar takes the live position from the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance held by the binder
            WeakBinder binder = (WeakBinder)service;

            audioCacheService = (AudioCacheService) binder.reference.get();
            // Set even when the weak reference is empty, so onStop still unbinds.
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast23636_cache.dat");

                // Check the cache status of the track we're on
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.trackIndex != trackIndex)) {
                            // Get any saved progress
                            restoreCacheProgress(item.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Null until cacheServiceConnection connects, and again after onStop. Most cache actions then
     * fall back to service intents or do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted to it can touch views.
     */
    private final Handler handler = new Handler();
}
