/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete or share it. onStart takes the playlist from
 * Podcast19742_PlaylistManager, loads the shown track, binds to AudioService and
 * AudioCacheService, and registers three local broadcast receivers; onStop saves the cache,
 * unbinds both services, unregisters the receivers and drops cached views. trackIndex is the state
 * that ties everything together: the service callbacks, menus, seek bar and receivers compare it
 * with the service's track and the playlist's current index. loadTrack refreshes every view, while
 * the receivers and the progressRunnable loop keep the status text, seek bar and menus in step
 * with the services.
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

public class Podcast19742_Episode extends MivorioActivity {
    /**
     * Gates every download-related menu entry: while false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and onCreateContextMenu leaves out the two download
     * entries (ids 11 and 12).
     */
    private static boolean downloadEnabled;

    /**
     * Playlist the screen browses; onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, so the current index and state are then shared with
     * the service.
     */
    private Playlist playlist;

    private AudioService audioService; // Reference to the audio service.
    /**
     * Kept in step with audioService: set only once the weak reference yields a live service, and
     * cleared together with it on disconnect or in onStop.
     */
    private boolean audioServiceConnected;    // True if the activity is bound to the audio service
    /**
     * Set as soon as a bind is issued, so onStart does not bind a second time before
     * onServiceConnected arrives; onStop unbinds when either this or audioServiceConnected is set
     * and then clears both.
     */
    private boolean audioServiceStartRequested;

    private AudioCacheService audioCacheService; // Reference to the audio cache service.
    private boolean audioCacheBound; // True if the activity is bound to the cache service.
    private boolean audioCacheBindRequested; // True if binding to cache service in progress.
    
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility the next Blinker tick applies to the current-time view; each tick applies it and
     * then inverts it.
     */
    private boolean blinkVisible;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons; setPlayPauseVisible swaps its click listener,
     * so a tap anywhere on it plays or pauses.
     */
    private View buttonsView;

    /**
     * Filled in onCreateOptionsMenu and null until the menu exists, which is why every use of
     * these four items checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private SeekBar seekBar;
    private TextView statusTextView;
    private ProgressBar downloadProgressBar;
    
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Position of the parent podcast activity, looked up in onCreate while it is -1 and used to
     * build the analytics label in loadTrack.
     */
    int activityIndex = -1;
    /**
     * -1 means no episode is shown. Only loadTrack assigns it, and only after playlist.getItem
     * succeeded; it is saved under "Track" and read back in onCreate.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Chosen play path for the play button and the plain Play context entry; onStart overwrites it
     * with the user's preference on each start.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created on the thread that builds the activity; the DELETED branch of the cache receiver
     * uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Tint for the controls and time texts until applyThemeColor resolves a color from the toolbar
	 * theme or the palette swatch.
	 */
	private int themeColor = 0xdfffffff;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static, so all instances of this screen share one checker.
     */
    private static MivorioActivity.NavigationChecker parentAccessChecker = new MivorioActivity.NavigationChecker();

    /**
     * Last non -1 swatch color from onToolbarSwatchReady, used as the background of the controls
     * and header.
     */
    private int toolbarColor;

    /**
     * Connection used during onStart to bind to the Audio Service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service publishes itself through a WeakBinder, so get() can return null if the
            // service object is already gone; the connected flag then stays false.
            WeakBinder b = (WeakBinder)binder;
            audioService = (AudioService)b.reference.get();
            if (audioService == null)
                return;

            audioServiceConnected = true;

            // Runs before the playlist reconciliation below, so the seek bar reflects the service
            // as soon as the connection arrives.
            updateSeekBar();

            if (playlist != null) {
                // Request the playlist from the service.
                Playlist servicePlaylist = null;
                servicePlaylist = audioService.getPlaylist();

	            // A non-empty service playlist is compared with ours; a null or empty one is
	            // simply replaced by ours in the else branch.
	            if (servicePlaylist != null && servicePlaylist.size() != 0) {
		            // A different playlist is pushed to the service only when it is idle. If it is
		            // preparing, playing or paused, opening this episode must not take over
		            // playback of something else.
		            if (!playlist.isSamePlaylist(servicePlaylist)) {
			            PlaybackState state = servicePlaylist.state;
			            if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {

				            audioService.setPlaylist(playlist);

				            audioService.playerType = 2;
			            }
		            } else {
			            // Same playlist: adopt the service's instance, so getCurrentIndex and
			            // state read from here match what the service plays.
			            playlist = servicePlaylist;
		            }

	            } else {
                    // The service has nothing queued, so this screen's playlist becomes the
                    // service's, tagged with the same player type 2 that the STATE_CHANGED
                    // receiver filters on.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Goto-track visibility depends on the service, which was unknown when the menu
                // was last prepared.
                supportInvalidateOptionsMenu();

                // A service paused on the shown track resumes the blinking time display the user
                // saw before leaving the screen.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
	                AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }

            } else {
                // We don't have a playlist - see if the service is already playing
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist, the screen adopts the service's only when it is non-empty
                // and of player type 2.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String name = Podcast19742_Episode.this.getClass().getName();
                    // Matches when the playlist names this activity class exactly, or when the
                    // class name contains the playlist's name.
                    if (name.equals(servicePlaylist.className) || name.contains(servicePlaylist.name)) {
                        // Podcast is playing - make UI reflect service state.
                        playlist = servicePlaylist;
                        // Loads the track the service is on, so the screen opens on the episode
                        // that is playing.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * Called if the service crashes or otherwise unexpectedly disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioServiceStartRequested stays set, so onStart will not rebind until onStop has
            // cleared both flags.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            WeakBinder b = (WeakBinder)binder;
            // The flag below is set even when the reference is gone, so onStart does not rebind
            // while this connection is in place.
            audioCacheService = (AudioCacheService)b.reference.get();

            audioCacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's file; these are the
                // two names the LOADED branch of the cache receiver accepts.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast19742_cache.dat");

                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // Status text can only come from the cache once it is bound; loadTrack ran
                        // earlier without it.
                        updateCacheState(ai.uri);

	                    // Restores the saved seek position unless the audio service is already on
	                    // this playlist and track, in which case its live position set by
	                    // updateSeekBar wins. With no audio service bound, the saved position is
	                    // always restored.
	                    boolean restoreProgress = true;
                        if (audioService != null) {
                            Playlist svcPlaylist = audioService.getPlaylist();
	                        restoreProgress = !((playlist.isSamePlaylist(svcPlaylist) && audioService.trackIndex == trackIndex));
                        }
	                    if (restoreProgress) {
		                    restoreCacheProgress(ai.uri);
	                    }
                    }

                    // Menu items for download, cancel and delete could not be judged before the
                    // cache service was known.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

	/**
	 * Each run toggles the current-time view, which makes a paused position blink; stopBlinking
	 * forces the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // onStop nulls seekBar and the service reference, which ends the repeating chain at
            // its next run.
            if (seekBar == null || audioService == null)
                return;

	        boolean isPlaying = audioService.isPlaying();
            boolean isPaused = audioService.isPaused();
	        // Neither playing nor paused: the chain stops without touching the bar.
	        if (!isPlaying && !isPaused)
		        return;

            boolean thisPlaylistTrack = false;

	        boolean activePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	        if (activePlaylist)
            {
	            thisPlaylistTrack = audioService.trackIndex == trackIndex;
            }

            // The bar only follows the service while it is on this playlist and on the shown
            // track; otherwise it keeps its value and only the reposting below runs.
            if (thisPlaylistTrack)
	        {
		        int pos = audioService.getPosition();
		        // Positions are in milliseconds; zero or negative shows 0:00, for example pos
		        // 65000 shows the formatted 1:05 instead.
		        if (pos > 0)
		        {
			        seekBar.setProgress(pos);
			        setCurrentTime(FormatUtils.formatDurationMillis(pos));
		        }
		        else
		        {
			        seekBar.setProgress(0);
			        setCurrentTime("0:00");
		        }
	        }

            // Reposts itself every 1000 ms only while playing; in the paused state it updates once
            // and the chain ends.
            if (audioService.isPlaying()) {

                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Looks the bar up lazily and caches it; onStop nulls the cache, so the next call after a
     * restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Always re-reads the view, then fills the bar from one of two sources: the live service
     * position when the service is prepared on this track, else the position saved in the cache.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean audioServiceForCurrentPlaylist = false;
	    boolean activePlaylist = this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	    if (activePlaylist) {
            audioServiceForCurrentPlaylist = audioService.trackIndex == trackIndex;
        }

        // Both the service's readiness and its being on the shown track are needed, because a
        // prepared service playing another episode would report the wrong duration.
        if (audioService.isPrepared() && audioServiceForCurrentPlaylist) {
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
	        String posText;
            if (pos > 0) {
                seekBar.setProgress(pos);
                posText = FormatUtils.formatDurationMillis(pos);
            } else {
                seekBar.setProgress(0);
                posText = "0:00";
            }
            setCurrentTime(posText);
	        int totalTime = audioService.getDuration();
            setTotalTime(totalTime > 0 ? FormatUtils.formatDurationMillis(totalTime) : "0:00");

	        boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                // Starts the 1000 ms progress loop only for active playback.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            AudioItem ai = null;
            if (playlist != null) {
                ai = playlist.getItem(trackIndex);
            }

            // Falls back to the position the cache keeps for this episode's URI, so a partly heard
            // episode opens where it stopped.
            if (audioCacheService != null && ai != null) {
                int pos = audioCacheService.getProgress(ai.uri);
	            String posText;
                if (pos > 0) {
                    seekBar.setProgress(pos);
	                posText = FormatUtils.formatDurationMillis(pos);
                } else {
                    seekBar.setProgress(0);
	                posText = "0:00";
                }

                setCurrentTime(posText);
            } else {
                // Without a cache service or a loaded item the bar is zeroed; the time label keeps
                // whatever it showed.
                seekBar.setProgress(0);
            }
        }

        // Replaces the listener on every call, so only one listener is active on the bar.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count. A service on this track seeks at once;
                        // otherwise only the label and the cached progress change, and the next
                        // play starts there because playTrack reads the bar through
                        // getSeekPosition.
                        if (fromUser && audioService != null) {
	                        boolean activePlaylist = Podcast19742_Episode.this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	                        boolean audioServiceForCurrentPlaylist = activePlaylist && audioService.trackIndex == trackIndex;
		                    if (audioServiceForCurrentPlaylist)
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatDurationMillis(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileName(), progress);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

	    // Pause is shown only when the service is playing and on this track; a service playing
	    // another episode leaves the play button visible.
	    boolean isPlaying = audioService.isPlaying();
	    setPlayPauseVisible(isPlaying && audioServiceForCurrentPlaylist);
    }
    
    /**
     * Sets the buttons, seek bar, blinking and status text from the bound service's state;
     * loadTrack calls it so a freshly loaded track reflects playback at once.
     */
    private void updatePlaybackUi() {
        if (audioService == null)
            return;

        // Unlike updateSeekBar, this reads only isPlaying, without checking which track the
        // service is on.
        setPlayPauseVisible(audioService.isPlaying());

        PlaybackState state = audioService.getPlaybackState();
        if (state == PlaybackState.Playing) {
            updateSeekBar();

            stopBlinking();
            // A cache status such as DOWNLOADED takes precedence; PLAYING is shown only when the
            // cache has no status (NONE) for the file.
            setStatusText(resolveCacheState(getCurrentFileName(), CacheState.PLAYING));

        } else if (state == PlaybackState.Paused) {
            startBlinking();

            setStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();

            stopBlinking();

            setStatusText(resolveCacheState(getCurrentFileName(), CacheState.STOPPED));

        } else if (state == PlaybackState.Preparing) {
            stopBlinking();

            if (playlist == null)
                return;
            
            AudioItem item = playlist.getItem(trackIndex);
            // Buffering is shown only for a remote item with no cached copy, since a cached file
            // plays from local storage.
            if (item != null && item.isRemote()) {
                if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }

        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache, and asks for a menu
     * rebuild only when a visibility actually changed.
     */
    private void updateCacheMenuItems() {
        if (audioCacheService == null || playlist == null) {
            // Cache service not bound or no playlist - hide cache menu items, if present
            boolean hasMenuChanged = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                hasMenuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                hasMenuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                hasMenuChanged = true;
            }

            if (hasMenuChanged) {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        String fileName = getCurrentFileName();
        boolean hasMenuChanged = false;

        AudioItem currentItem = playlist.getItem(trackIndex);
        // A download is offered only for a remote item that is not cached yet; local files and
        // assets never show the entry.
        boolean download = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(fileName);

        if (downloadItem != null) {
            boolean updatedVisible = download && canDownload(fileName);
            if (downloadItem.isVisible() != updatedVisible) {
                downloadItem.setVisible(updatedVisible);
                hasMenuChanged = true;
            }
        }
        if (cancelDownloadItem != null) {
            // Here cancel is shown only while DOWNLOADING, whereas onPrepareOptionsMenu also shows
            // it for QUEUED.
            boolean updatedVisible = download && isDownloading(fileName);
            if (cancelDownloadItem.isVisible() != updatedVisible) {
                cancelDownloadItem.setVisible(updatedVisible);
                hasMenuChanged = true;
            }
        }

        if (deleteItem != null) {
            boolean visible = download && audioCacheService.isCached(getCurrentFileName());
            if (deleteItem.isVisible() != visible) {
                deleteItem.setVisible(visible);
                hasMenuChanged = true;
            }
        }

        if (hasMenuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * startService keeps the service alive past this screen's binding, so playback survives
     * onStop; a new bind is issued only when not yet connected.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);

        if (!audioServiceConnected) {
	        audioServiceStartRequested = true;
            bindService(intent,
                    audioServiceConnection, // ServiceConnection.
                    Context.BIND_AUTO_CREATE); // flags

        } else {
            // Already connected: onServiceConnected will not fire again, so the seek bar is
            // refreshed directly.
            updateSeekBar();
        }
    }

    private void playTrack(PlayerType playMode) {
        if (playlist == null)
            return;

        // isValidIndex must succeed before anything is sent. The index is then the playlist's
        // current one, which the service and the receivers compare against.
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist and player type are handed to the service before the PLAY intent, so the
        // TRACK_INDEX extra is read against this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local files and assets need no cache: the PLAY intent carries the bar's position (ms) as
        // SEEK_TO, and the same position is stored as the file's cached progress.
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
	        intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            setStatusText(CacheState.PLAYING);
            startAndBindAudio(intent);

        } else if (item.type.isLiveStream() || !item.isRemote()) {
            // Not downloadable.

        } else if (audioCacheService != null) {

            // Check if the file is in the cache.
	        boolean inCache = audioCacheService.isCached(item.uri);
	        // A cached copy plays through the same PLAY intent. STREAMING is shown only when the
	        // service is already streaming this very file; otherwise PLAYING.
	        if (inCache) {
                // Cached copy available - use it.
                Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
	            int seekPosition = getSeekPosition();
	            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(item.uri, seekPosition);
                setStatusText(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming()
                              ? CacheState.STREAMING
                              : CacheState.PLAYING);
                startAndBindAudio(intent);

            } else {
                // Not in the cache.
                if (playMode == PlayerType.STREAM) {
                    // Uncached episode in stream mode: plays from the network, starting at the
                    // bar's position.
                    Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
	                int seekPosition = getSeekPosition();
	                intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);

	                CacheState downloadState = CacheState.STREAMING;
	                if (audioService != null) {
		                // PLAYING is shown only when the service is on this file and plays it from
		                // a local copy; every other case shows STREAMING.
		                downloadState = isNowPlaying(audioService.getCurrentItem().uri) && (audioService.isPlayingLocalFile())
			                                              ? CacheState.PLAYING
			                                              : CacheState.STREAMING;
	                }
                    setStatusText(downloadState);
                    startAndBindAudio(intent);

                } else if (canDownload(item.uri)) {
                    // Not in cache, download and play.
	                String sourceFileName = item.uri;
                    // Download path: needs a non-empty URI and available external storage. It only
                    // starts the download, with the bar's position saved as the progress, and
                    // shows a toast if the cache service refuses.
                    if (sourceFileName != null && sourceFileName.length() > 0) {
                        if (NetworkPolicy.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            boolean result = audioCacheService.download(sourceFileName, true);
                            if (!result) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            // The cache service is not bound, so an uncached remote episode can be neither
            // streamed nor downloaded from here.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Zeroes the bar and the time label, used when playback stops or a broadcast concerns another
     * episode.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }
    
    /**
     * Shows playlist item index: trackIndex changes only once the item exists, then the texts, the
     * cache state, the duration, the saved progress, the menus and the playback state are
     * refreshed in that order.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";
        if (item.date != null && item.date.length() > 0) {
            // A parsable date becomes a relative span against now, with minute resolution and
            // abbreviated month; an unparsable one is shown as the raw string.
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();
            if (pubDate != null) {
                date = DateUtils.getRelativeTimeSpanString(
                        pubDate.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS ,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                ).toString();
            } else {
                date = item.date;
            }
        }

        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
	        // trackIndex is zero based, so index 2 in a playlist of 10 shows the third of ten.
	        String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        TextView textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
	        if (description == null) {
		        // A null description shows the no-description text instead of leaving the previous
		        // episode's text.
		        description = getString(R.string.no_description);
	        }
	        textView.setText(description);
        }

        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);

        if ("".length() > 0) {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText("");
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Status text comes from the cache, which only works once the cache service is bound.
        updateCacheState(item.uri);

        // Refresh download progress
        CacheState cacheState = getCacheState(item.uri);
        // The progress bar stays only while the new item is downloading; the next PROGRESS
        // broadcast for it shows the bar again.
        if (cacheState != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Set total time, if known.
        if (item.duration > 0) {
            // item.duration is in seconds while the bar works in milliseconds: a 90 second episode
            // shows its formatted duration and gets a bar maximum of 90000.
            String totalTimeText = FormatUtils.formatDuration(item.duration);
	        setTotalTime(totalTimeText);

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Comes after setMax, since a progress above the old maximum would be clamped.
        restoreCacheProgress(item.uri);

        // Update menu items
        updateGotoTrackItem();
        updateCacheMenuItems();

        // Reflect the current playback state.
        updatePlaybackUi();

        getActivityTitleForAnalytics();
        // Tracks the shown episode's title under a label built from the parent activity found in
        // onCreate.
        Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, activityIndex) + ")", "Show Track", title);
    }

    /**
     * False without a cache service; a QUEUED file does not count.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheState cacheState = audioCacheService.getStatus(fileName);
        return cacheState == CacheState.DOWNLOADING;
    }

    /**
     * Zero or negative saved positions leave the bar and label untouched.
     */
    private void restoreCacheProgress(String fileName) {
        if (audioCacheService == null)
            return;

        int seekPosition = audioCacheService.getProgress(fileName);
        if (seekPosition <= 0)
            return;

        if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
        }
    }

    /**
     * Compares with the playlist's own current index, not with what the service plays.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when a service is bound and holds the same playlist, whatever track or state it is in.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the service is on this playlist and this track, whether playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService == null || playlist == null) {
            return false;
        }

        boolean audioServiceForCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        return audioServiceForCurrentPlaylist && audioService.trackIndex == trackIndex;
    }

    /**
     * Bar position in milliseconds, 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Finds the label lazily and caches it; a missing view is ignored.
     */
    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Blinking runs until stopBlinking or a new state ends it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The view is forced visible so that a stop between two ticks does not leave the time
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays in the preferred mode from onStart, then logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19742");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Pauses only when the service is on this playlist and track, so tapping pause here never
     * pauses another episode.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }

        // Ensure that the service is playing this playlist and track.
        boolean audioServiceForCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (!audioServiceForCurrentPlaylist || audioService.trackIndex != trackIndex) {
            return;
        }

        if (audioCacheService != null) {
            // The cache records PAUSED for the file before the PAUSE intent goes to the service.
            audioCacheService.setStatus(getCurrentFileName(), CacheState.PAUSED);
        }

        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * True for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheState state = audioCacheService.getStatus(fileName);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * A download may start unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; every
     * other status, NONE included, allows it, and an unbound cache allows nothing.
     */
    private boolean canDownload(String sourceFileName) {
        if (audioCacheService == null)
            return false;

        CacheState state = audioCacheService.getStatus(sourceFileName);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
        && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * Compares with the shown episode's URI, not the service's; null or empty never matches, so a
     * blank extra cannot match an empty getCurrentFileName.
     */
    private boolean isNowPlaying(String sourceFileName) {
        return sourceFileName != null && sourceFileName.length() > 0 &&
               sourceFileName.equals(getCurrentFileName());
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label.
     */
    private void setStatusText(CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * NONE stands for an unbound cache, which makes callers treat the file as unknown.
     */
    private CacheState getCacheState(String sourceFileName) {
        return audioCacheService != null ? audioCacheService.getStatus(sourceFileName) : CacheState.NONE;
    }

    private void updateCacheState(String sourceFileName) {
        if (audioCacheService != null) {
            CacheState cacheState = getCacheState(sourceFileName);
            setStatusText(cacheState);
        }
    }

    /**
     * Goto-current-track is offered when a service is bound, a track is shown, the service holds
     * this playlist and the shown track is not the playlist's current one; the menu is rebuilt
     * only when that changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem == null)
            return;

        boolean wasVisible = gotoCurrentTrackItem.isVisible();
        boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
        if (wasVisible != visible) {
            gotoCurrentTrackItem.setVisible(visible);
            supportInvalidateOptionsMenu();
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds an id only if it is not present yet, so repeated adds of the same entry leave a single
     * item.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, resourceId);
        }
    }

    /**
     * Returns the cache's status, or ifNone when it is NONE or the cache is unbound; for example
     * DOWNLOADED is kept, while NONE with ifNone STOPPED yields STOPPED.
     */
    private CacheState resolveCacheState(String fileName, CacheState ifNone) {
	    CacheState cacheState = CacheState.NONE;
	    if (audioCacheService != null) {
		    cacheState = audioCacheService.getStatus(fileName);
	    }
	    return cacheState != CacheState.NONE
			    ? cacheState
			    : ifNone;
    }

	/**
	 * Shows exactly one of play or pause and points the container's click listener at the matching
	 * action.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {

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
     * Recomputed every time the menu is shown, so item visibility follows the current service and
     * cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
	            boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // The goto item needs an active playlist with a current index other than -1 and
                // other than the shown track.
                gotoCurrentTrackItem.setVisible(isActivePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Outside this condition all three cache items are hidden.
        boolean hasCacheMenu = downloadEnabled && audioCacheService != null && playlist != null;
        if (hasCacheMenu) {
            String fileName = getCurrentFileName();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean download = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(fileName);

            if (downloadItem != null) {
                boolean visible = download && canDownload(fileName);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                // Unlike updateCacheMenuItems, cancel is also offered for a QUEUED file.
                boolean visible = download && isQueuedOrDownloading(fileName);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = download && audioCacheService.isCached(getCurrentFileName());
                deleteItem.setVisible(visible);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Item references are cached below, so the update methods can change them without the
        // Menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            // Remove the share menu item.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Cases that break fall through to startActivity with menuIntent (preferences and share);
     * every other case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent menuIntent;
        
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                menuIntent = new Intent(this, PodcastPreferences.class);
                 break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        // Jumps the screen to the playlist's current track; -1 means the playlist
                        // has none.
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // Asks the bound cache service directly, else sends the same request as a DOWNLOAD
                // intent with autoplay off.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);

                } else {
                    menuIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    menuIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    menuIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(menuIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel needs the bound service; without it the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    menuIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    menuIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    startService(menuIntent);
                }
                return true;

            case R.id.stop:
                // STOP goes to the service only when it holds this playlist, so another podcast's
                // playback is not stopped.
                if (isPlaylistActive()) {
                    menuIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(menuIntent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Rewinds the service, clears the saved progress of the playlist's current
                    // item, and zeroes the bar only if the service is on the shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
	                    AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share:
                // Builds the share text as title, optional parenthesised details and the URI; for
                // example artist A, album B and a parsable date give "title (A, B, formatted date)
                // uri", while an unparsable date is left out.
                String itemName = "";
                String trackName = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        itemName = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
	                    boolean hasArtist = artist != null && artist.length() > 0;
	                    boolean hasAlbum = album != null && album.length() > 0;
	                    boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            itemName += " (";
                            if (hasArtist) {
                                itemName += artist;
                                if (hasAlbum) {
                                    itemName += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        itemName += ", " + DateUtils.formatDateTime(this, d.getTime(),
	                                                                                DateUtils.FORMAT_ABBREV_ALL |
	                                                                                DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemName += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        itemName += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    itemName += DateUtils.formatDateTime(this, d.getTime(),
                                                                         DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemName += ")";
                        }

                        // Add the URI if possible
                        itemName += " ";
                        itemName += currentItem.uri;
                    }
                    trackName = itemName;
                }
                
                // Plain text share intent filled with the listening-to string, started below.
                menuIntent = new Intent(Intent.ACTION_SEND);
                menuIntent.setType("text/plain");
                menuIntent.putExtra(Intent.EXTRA_TEXT,
                           getString(R.string.listening_to, trackName));
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }

        startActivity(menuIntent);
        return true;
    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds with addMenuItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent menuIntent;
        switch (menuItem.getItemId()) {
            case 15:
                // 15 plays in the preferred mode, while 14 always streams.
                playTrack(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19742");
                return true;

            case 14:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19742");
                return true;

            case 11:
            {
                if (playlist == null)
                    return true;

                AudioItem ai = playlist.getItem(trackIndex);
                if (ai == null)
                    return true;

                // A fresh request code keeps this PendingIntent distinct from earlier ones; it
                // goes to the cache service with the download, together with autoplay on.
                int requestCode = RequestCodes.next();
	            PendingIntent autoPlayIntent = Podcast19742.createPlayPendingIntent(this, playlist,
	                                                                         trackIndex, ai.title, requestCode);

                if (audioCacheService != null) {
	                audioCacheService.downloadFile(getCurrentFileName(), false, true, autoPlayIntent);

                } else {
                    menuIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    menuIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    menuIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
	                menuIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(menuIntent);
                }
            }
            // Case 11 is the only one that breaks, so it alone reaches the Play analytics event
            // after the switch.
            break;

            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);

                } else {
                    menuIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    menuIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    menuIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(menuIntent);
                }
                return true;

            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            case 16:
                // Pause only applies when the service is on this track.
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;

            case 17:
				if (isPlaylistActive()) {
					menuIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(menuIntent);
				}
                return true;

            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                    	AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            audioCacheService.setProgress(ai.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                // Deletes through the bound service; otherwise the same request goes out as a
                // DELETE intent.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                    return true;
                }
                menuIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                menuIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                startService(menuIntent);
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast19742");
        return true;
    }

    /**
     * Built for the play, pause and buttons views registered in onCreate; apart from the header,
     * nothing is added unless the cache service is bound and a playlist exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // Add items to the menu
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

	    AudioItem currentItem = playlist.getItem(trackIndex);
        boolean isDownloadable = currentItem != null && currentItem.isRemote();

        boolean queuedOrDownloading = isDownloadable && isQueuedOrDownloading(getCurrentFileName());

	    // A remote, uncached episode offers download and stream options; all other episodes get
	    // play, pause and stop.
	    if (isDownloadable && !audioCacheService.isCached(getCurrentFileName())) {
            if (downloadEnabled && canDownload(getCurrentFileName())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (queuedOrDownloading) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheState state;
	        // Streaming is offered only when the file is not already streaming, downloading,
	        // downloaded, playing or paused.
	        boolean canStream = audioCacheService != null
	                            && (state = audioCacheService.getStatus(getCurrentFileName())) != CacheState.STREAMING
	                            && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
	                            && state != CacheState.PLAYING && state != CacheState.PAUSED;
	        if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause and stop need the service on this track; isPlayingCurrentTrack is false
            // without a service, which keeps audioService from being dereferenced.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

        } else {
            if (audioService == null) {
	            // With no service bound isPlayingCurrentTrack returns false, so Play is always
	            // added and the right-hand call is never reached.
	            if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

            } else {
	            if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
		            addMenuItem(menu, 15, R.string.audio_context_menu_play);
	            }

	            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
		            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	            }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears once the bar has moved from zero; the field is read directly, so after
        // onStop it stays null until the bar is looked up again.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isCached(getCurrentFileName())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when nothing is loaded; receivers check for
     * a non-empty URI before comparing with it.
     */
    private String getCurrentFileName() {
        if (playlist == null)
            return "";

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return "";

        return item.uri;
    }

    @Override
    public void onBackPressed() {
    	finish();
        super.onBackPressed();
    }

    /**
     * Layout hook the base activity calls; every view lookup here depends on this layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Podcast19742_activity_title);

	    // Replaces the controls stub with the episode controls layout; with NO_ID the inflated
	    // root keeps the id from its own layout.
	    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
	    if (controlsStub != null) {
		    controlsStub.setLayoutResource(R.layout.episode_controls);
		    controlsStub.setInflatedId(View.NO_ID);
		    View inflated = controlsStub.inflate();
		    if (inflated == null) {
			    controlsStub.setVisibility(View.GONE);
		    }
	    }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
	        // Long presses on play, pause or the container open the menu built in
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

        if (activityIndex == -1) {
	        activityIndex = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19742");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is absent; onSaveInstanceState always writes
            // it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
            
        // Only reached with a playlist but no track; the track comes from the TRACK_INDEX extra,
        // and the local name shadows the field, which loadTrack sets.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            playlist = Podcast19742_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor resolve the tint from the toolbar theme.
        applyThemeColor(-1);
    }

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color; the backgrounds then stay unchanged, while the text color is
		// still applied.
		int controlsColor = color;
		if (controlsColor != -1) {
			toolbarColor = controlsColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }

		}

		applyThemeColor(textColor);
	}

    /**
     * -1 resolves the toolbar theme's text color; a theme id of 0 keeps the current themeColor.
     * The color tints both button images with SRC_IN and colours the status, time, track and date
     * texts.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getToolbarTextColor(this, toolbarThemeId);
            }
        } else {
            themeColor = color;
        }

        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView stopButtonImage = (ImageView)findViewById(R.id.pause);
        if (stopButtonImage != null) {
            stopButtonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(themeColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(themeColor);
        }

        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(themeColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(themeColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(themeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate so the same episode is shown after recreation.
        bundle.putInt("Track", trackIndex);
    }

    @Override
	protected boolean isParentReachable() {
	    return parentAccessChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19742_activity_title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent can replace the playlist and the track; a missing TRACK_INDEX extra keeps the
     * shown track while still adopting the manager's playlist.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast19742_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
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

    /**
     * Order matters: playlist and track first, then play mode, then service binds, then receivers,
     * then the seek bar. loadTrack runs before the services reconnect, so their onServiceConnected
     * repeats the cache- and service-dependent steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
	        playlist = Podcast19742_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {

            // trackIndex survives onStop, so a restart shows the same episode instead of the
            // intent's.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int t = intent.getIntExtra("TRACK_INDEX", -1);
                    if (t != -1) {
                        loadTrack(t);
                    }
                }
            }
        }
               
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the audio service.
        if (!audioServiceConnected && !audioServiceStartRequested) {
	        audioServiceStartRequested = true;
	        Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
	        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the Audio Cache Service.
        if (!audioCacheBound && !audioCacheBindRequested) {
            // The cache service is both started and bound, so it outlives this binding;
            // BIND_IMPORTANT raises its priority while bound.
            audioCacheBindRequested = true;

            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast19742_cache.dat");
            }
        }

        // Create a new BroadcastReceiver, and register it locally.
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
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Runs after the receivers exist, so a bound service's state shows even before new
        // broadcasts arrive.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache to save its state before the reference is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds when a bind was merely requested too, since bindService registered the
        // connection even if no callback has arrived yet.
        if (audioServiceConnected || audioServiceStartRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
	        audioServiceStartRequested = false;

            audioService = null;
        }

        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;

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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release object references.
        statusTextView = null;
        // Releasing the bar makes a pending progressRunnable return at its next run.
        seekBar = null;

        return;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

                // Handled as this screen's state only for player type 2, with a playlist and item
                // present, the playlist's current index on the shown track and the item equal to
                // the playlist's current item; anything else resets the controls.
                if (playerType != 2 ||
	                    playlist == null || item == null || playlist.getCurrentIndex() != trackIndex ||
	                    !item.isSameAs(playlist.getCurrentItem())) {
                    // Notification for a different activity
                    resetSeekBar();

                    setPlayPauseVisible(false);
                    stopBlinking();

                } else {
	                // STATE must carry the exact name of a PlaybackState constant, as Enum.valueOf
	                // accepts nothing else.
	                PlaybackState playbackState = PlaybackState.valueOf(stateText);
	                boolean isPlaying = playbackState == PlaybackState.Playing;
	                setPlayPauseVisible(isPlaying);

	                CacheState cacheState;
                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();

                        stopBlinking();

                        cacheState = resolveCacheState(getCurrentFileName(), CacheState.PLAYING);
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        cacheState = CacheState.PAUSED;
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();

                        stopBlinking();

						cacheState = resolveCacheState(getCurrentFileName(), CacheState.STOPPED);

                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist == null)
                            return;
                        
                        item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
	                            setStatusMessage(getString(R.string.buffering));
                            }
                        }

                        // Preparing returns early, so the buffering message is not overwritten by
                        // setStatusText below.
                        return;

                    } else {
                        return;
                    }

                    setStatusText(cacheState);

                    // Goto-track visibility is rechecked only once playback has started.
                    if (PlaybackState.valueOf(stateText) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }

            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file move the bar; the same millisecond position is
                // stored in the cache so reopening resumes there.
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (isNowPlaying(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, position);
                    }
                }

            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
	            int index = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
	            // Follows the service to its new track only when it holds this playlist and the
	            // track differs from the one shown.
	            if (index != trackIndex && isPlaylistActive())
	            {
		            loadTrack(index);
	            }

            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService == null) {
                    // Notification for a different activity
                    return;
                }

	            CacheState cacheState = CacheState.ERROR;

                setStatusText(cacheState);
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                // Progress is shown only for the shown episode's URI.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
	                long cur = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
	                long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        setStatusMessage(FormatUtils.formatByteProgress(context, cur, total,
                                                           context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Bytes are converted to int for the ProgressBar, whose max and progress
                        // are ints.
                        int currentProgress = FormatUtils.toIntChecked(cur);
	                    int totalProgress = FormatUtils.toIntChecked(total);

                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
	                        downloadProgressBar.setMax(totalProgress);
                            downloadProgressBar.setProgress(currentProgress);
	                        // Stays visible until the counts meet: 500 of 1000 bytes shows it half
	                        // full, 1000 of 1000 hides it.
	                        downloadProgressBar.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        // A total of zero or less means the size is unknown, so only the bytes
                        // received so far are shown.
                        setStatusMessage(FormatUtils.formatBytes(context, cur,
                                                    context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    setStatusText(CacheState.CANCELLED);

                    hideDownloadProgress();

                    updateCacheMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    String msg = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
	                    setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();

                    updateCacheMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast19742_cache.dat")))
                {
                    updateCacheMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    updateCacheMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    hideDownloadProgress();

                    updateCacheMenuItems();

	                CacheState downloadState = CacheState.DOWNLOADED;
                    setStatusText(downloadState);

                    if (fromUri != null && audioCacheService != null && playlist != null) {
	                    // Stays -1 only when no audio service is on this track. In that case only the
	                    // state is stored, and any saved seek position is left unchanged.
	                    int seekTo = -1;
                        // The live position is taken only when the service is on this track.
                        if (isPlayingCurrentTrack()) {
                            seekTo = audioService.getPosition();
                        }
	                    if (seekTo != -1) {
                            audioCacheService.setStatusProgress(fromUri, seekTo, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Shows the deleted message for 4500 ms, then restores the playback status
                        // or the cache status and refreshes the menu.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                }

                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast toast = Toast.makeText(Podcast19742_Episode.this,
                                                 context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {

	            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {

                    setStatusText(CacheState.CANCELLED);

                    updateCacheMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
		            String msg = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
		            if (msg != null && msg.length() > 0) {
			            setStatusMessage(context.getString(R.string.error_message, msg));

		            } else {
			            setStatusText(CacheState.ERROR);
		            }

		            updateCacheMenuItems();
	            }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                    if (statusString != null) {
	                    // STATUS must be the exact name of a CacheState constant for valueOf to
	                    // accept it.
	                    CacheState cacheState = CacheState.valueOf(statusString);
                        setStatusText(cacheState);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
}
