/*
 * Shows one episode of a podcast playlist and lets the user play, pause, rewind, stream, download,
 * cancel or delete it. onStart loads the playlist, shows the requested track, binds to
 * AudioService and AudioCacheService, and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers. While bound, the activity drives
 * playback through the service objects or through startService intents. Playback, download and
 * cache events come back as broadcasts that update the seek bar, the status text, the play/pause
 * buttons and the menu items. The playlist, trackIndex and the two service references are shared
 * by every handler, and most checks compare the service's playlist and trackIndex with this
 * screen's.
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
 * Activity that shows the playlist item at trackIndex. Player type 2 is sent to the service and
 * compared in broadcasts to tell this screen's playback apart from other players.
 */
public class Podcast23747_Episode extends MivorioActivity {
    /**
     * Position of the podcast activity as found by ActivityHelper in onCreate; -1 until then. It
     * is only used to build the analytics label in showTrack.
     */
    int podcastIndex = -1;
    /**
     * Gates the download and download-and-play context items; while it is false,
     * onPrepareOptionsMenu hides the download, cancel and delete options whatever the cache says.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();
    /**
     * Created with the activity, so it posts to the thread that built it; the DELETED broadcast
     * handler uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager = null;
    private Playlist playlist = null;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown yet. Only showTrack
     * sets it, and only for an index whose item exists. It is saved under "Track" in
     * onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its own icon; when
     * false, it removes the item.
     */
    private boolean showShareOption = true;
    /**
     * Mode used by the play button and the Play context item; onStart replaces this default with
     * the user's preference each time.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private int swatchColor;
    /**
     * Colour applied to the controls' icons and texts by applyTint. It keeps this start value if
     * the theme lookup in applyTint yields no theme.
     */
    private int tintColor = 0xdfffffff;
    /**
     * The same listener instances are attached both to the buttons and to the controls layout;
     * updatePlayPauseButtons swaps which one the layout uses.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private PlayClickListener playClickListener = new PlayClickListener();
    private ImageButton pauseButton = null;
    private ImageButton playButton = null;
    private View controlsLayout = null;
    private SeekBar seekBar = null;
    /**
     * Current-time text view, found lazily by setCurrentTimeText. The blinker hides and shows it,
     * and startBlinking does nothing until it has been found.
     */
    private TextView blinkView = null;
    private TextView statusText = null;
    private TextView totalTimeText = null;
    /**
     * Read and then flipped on each blinker tick, so the view's visibility alternates between
     * ticks.
     */
    private boolean textBlinkVisible = false;
    private AudioService audioService = null;
    /**
     * Set as soon as bindService is called, before the connection callback arrives. It stops
     * onStart and startAndBindAudio from binding twice, and lets onStop unbind a connection that
     * never completed.
     */
    private boolean serviceBindingStarted = false;
    /**
     * Set only in onServiceConnected, and only when the weak reference still held the service.
     */
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService = null;
    /**
     * Same role as serviceBindingStarted, for the cache service binding.
     */
    private boolean cacheBindRequested = false;
    /**
     * Set in the cache callback even when the weak reference came back empty; onStop clears it
     * again.
     */
    private boolean cacheBound = false;
    private ProgressBar downloadProgress = null;
    /**
     * Menu item references cached by onCreateOptionsMenu and null until it runs; any of them stays
     * null if the menu resource lacks that id.
     */
    private MenuItem gotoTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;
    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the
     * service's playlist, then refreshes the seek bar, the menu and the blinking state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service instance that the service's WeakBinder points to.
            audioService = (AudioService)((WeakBinder)service).reference.get();
            // The binder only holds a weak reference to the service.
            if(audioService == null) return;

            // The binding is marked complete before the seek bar refresh, which reads the
            // service's position and duration.
            serviceBound = true;
            updateSeekBar();
            // Hands this screen's playlist to an idle service. If the service holds a different
            // list, it is replaced only while that list is not preparing, playing or paused, so
            // another list's playback is not cut off. If the service holds the same list, this
            // screen adopts the service's instance so both share one current index.
            if(playlist != null) {
                Playlist currentList = audioService.getPlaylist();
                if((currentList == null) || (currentList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if(!playlist.isSamePlaylist(currentList)) {
                    PlaybackState playState = currentList.state;
                    if((playState != PlaybackState.Preparing) && (playState != PlaybackState.Playing) && (playState != PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Shares the service's instance, so playlist.getCurrentIndex reflects the
                    // track the service is on.
                    playlist = currentList;
                }
                // Invalidating the menu reruns onPrepareOptionsMenu, which recomputes whether "go
                // to current track" applies now that the service is known.
                supportInvalidateOptionsMenu();
                if(audioService != null) {
                    // When the service is paused on this very track, the time text stops blinking
                    // and stays steady.
                    if((playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == PlaybackState.Paused)) {
                        AudioItem current = playlist.getCurrentItem();
                        if((current != null) && current.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // When opened without a playlist, this shows the track the service is already
                // playing. That only happens for player type 2, and only when the list belongs to
                // this activity by exact class name or by the class name containing the list's
                // classNameFragment.
                Playlist currentList = audioService.getPlaylist();
                if((currentList != null)
                        && (currentList.size() > 0))
                {
                    if(audioService.getPlayerType() == 2) {
                        // Show currently playing track.
                        String activityClassName = Podcast23747_Episode.this.getClass().getName();
                        if(activityClassName.equals(currentList.className)
                                || activityClassName.contains(currentList.classNameFragment))
                        {
                            playlist = currentList;
                            // Shows whichever track the service is currently on in that list.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both fields are cleared so every other method, which null-checks audioService, stops
            // calling into the dead service.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Registered in onStart and unregistered in onStop; null doubles as the "not registered" flag.
     */
    private AudioServiceReceiver audioReceiver = null;

    /**
     * Connection to AudioCacheService. On connect it selects the cache files and then shows the
     * shown track's cache status and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((WeakBinder)service).reference.get();

            cacheBound = true;
            // The audio cache service may be null, since the binder only holds a weak reference.
            if(audioCacheService != null) {
                // Makes the shared cache file current, then preloads the per-podcast file; onStart
                // repeats the same pair when the cache service is already bound.
                audioCacheService.switchFile("audio_cache.dat");
                // Preload the per-podcast file.
                audioCacheService.preloadFile("Podcast23747_cache.dat");
                if(playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if(current != null) {
                        // The status text comes from the cache state first; updatePlaybackState
                        // may later overwrite it with the playback state.
                        updateCacheState(current.uri);
                        // The saved position is restored only when the service is not on this
                        // track of this list; otherwise the live position from updateSeekBar and
                        // progressUpdater wins.
                        if((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (audioService.trackIndex != trackIndex)) {
                            restoreSavedProgress(current.uri);
                        }
                    }

                    // Download, cancel and delete visibility depend on the cache state that just
                    // became readable.
                    updateMenuItems();

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Listens for download progress, cancel and error broadcasts while the activity is started;
     * null means not registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver = null;
    private AudioCacheServiceReceiver audioCacheReceiver = null;
    // Toggles the visibility of the current time text.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick shows the time text if the flag is set and hides it otherwise, then flips the
        // flag. The Blinker controls how often this runs.
        @Override
        public void run() {
            if(blinkView != null) {
                if(textBlinkVisible) {
                    blinkView.setVisibility(View.VISIBLE);
                } else {
                    blinkView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar while audio plays. updateSeekBar starts
     * the loop. The loop ends once the service is no longer playing, or once onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ensure seek bar hasn't been invalidated (activity stopped), which can occur
            // if the Runnable is posted while activity is active but executed while the activity
            // is in the background.
            if(seekBar != null) {
                // A paused service gets one last update of the bar, but the runnable is reposted
                // only while playing.
                if(audioService != null) {
                    if(audioService.isPlaying()
                            || audioService.isPaused())
                    {
                        // The bar is moved only when the service is playing this list's shown
                        // track. With another track on screen, the loop keeps running but leaves
                        // the bar alone.
                        boolean updateTimeText = false;
                        if((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if(audioService.trackIndex == trackIndex) {
                                updateTimeText = true;
                            }
                        }

                        if(updateTimeText) {
                            int currentPosition = audioService.getPosition();
                            // Positions of zero or below are shown as 0:00 with the bar at its
                            // start.
                            if(currentPosition > 0) {
                                seekBar.setProgress(currentPosition);
                                setCurrentTimeText(FormatUtils.formatDurationMillis(currentPosition));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }
                        // Reposting on the seek bar ties the runnable to that view's message
                        // queue.
                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() { return true; }

    /**
     * Whether the up navigation target can be reached, as judged by the shared checker for the
     * "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar title, the inflated controls, the button listeners and context
        // menus, the track restored from saved state, the ad banner, the volume stream and the
        // initial tint.
        super.onCreate(savedInstanceState);

        // Needs to be set before onStart registers the broadcast receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23747_activity_title);

        // The controls layout is inflated into the music_controls stub here, so the play, pause
        // and buttons views looked up below exist.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if(controlsInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Long-pressing the play button, the pause button or the controls layout opens the menu
        // built in onCreateContextMenu.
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
        // The whole controls row is clickable too; updatePlayPauseButtons decides whether a click
        // plays or pauses.
        if(controlsLayout == null) {
            controlsLayout = findViewById(R.id.buttons);
        }
        if(controlsLayout != null) {
            registerForContextMenu(controlsLayout);
        }

        // Resolved once per instance, since the field starts at -1.
        if(podcastIndex == -1) {
            podcastIndex = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast23747");
        }

        // Restores the index saved by onSaveInstanceState. The track is shown here only if a
        // playlist is already set; otherwise onStart shows it once the playlist is loaded.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null) {
                if(trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        // Without a restored index, the TRACK_INDEX extra chooses the track. The playlist is
        // reloaded first so the index refers to the current list.
        if((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if(intent != null) {
                int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Reload playlist
                playlist = Podcast23747_PlaylistManager.getCurrentPlaylist();

                showTrack(requestedIndex);
            }
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the call for deferred ad
        // loads.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initial calls to applyTint must occur after view
        // has been created.
        applyTint(-1);

    }

    /**
     * Called for a deferred ad load; it loads the banner into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the episode menu and keeps the download, cancel, delete and go-to items for later
     * visibility updates. The share item is pinned to the action bar or removed, depending on
     * showShareOption.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Note! These can all be null.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        // Kept so updateMenuItems can toggle these items without waiting for a menu rebuild.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareOption) {
            // Show it on the action bar
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing the item, not just hiding it, keeps share out of the overflow menu as well.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the long-press menu with item ids 11 to 19, which onContextItemSelected handles.
     * Nothing beyond the header is added unless both the cache service and the playlist are
     * available. addMenuItem skips ids that are already in the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if(menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // For an uncached remote episode, the menu offers download, cancel, stream, pause and
        // stop. Without an audio service it offers play only; otherwise it offers play, pause and
        // stop by playback state. Rewind and delete are added in every case.
        if((audioCacheService != null) && (playlist != null)) {
            AudioItem current = playlist.getItem(trackIndex);
            if((current != null) && current.isRemote() && !audioCacheService.isCached(getCurrentFileUri())) {
                // Both download items need the global switch and a cache status that
                // isDownloadable accepts.
                if(downloadsEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered while the file is queued or downloading.
                if(isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String currentUri = getCurrentFileUri();

                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused; a file with status NONE gets the option.
                boolean showStreamingOption = false;
                if(audioCacheService != null) {
                    CacheState status = audioCacheService.getStatus(currentUri);

                    // Don't show the option if the file is already streaming, (partly) downloaded or playing.
                    showStreamingOption = ((status != CacheState.STREAMING)
                            && (status != CacheState.DOWNLOADING)
                            && (status != CacheState.DOWNLOADED)
                            && (status != CacheState.PLAYING)
                            && (status != CacheState.PAUSED));
                }

                if(showStreamingOption) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be playing this track now; stop also accepts a paused
                // service on this track.
                if(isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if(audioService == null) {
                // audioService is null here, so isPlayingCurrentTrack returns false and the second
                // operand is never evaluated; play is always added.
                if((!isPlayingCurrentTrack()) || (!audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play appears unless the service is already playing this exact track; for
                // example, if the service is playing another episode, play is offered here.
                if((!isPlayingCurrentTrack()) || (!audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if(isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar is past its start.
            if((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the file is in the cache, even when the remote branch
            // above did not apply.
            if(audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the context items 11 to 19. Most cases return directly. Case 14, case 15, and case
     * 11 when a download was requested break out of the switch and record a "Play" analytics
     * event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Download-and-play: the cache service gets a PendingIntent that can start playback of
            // this track once the download finishes.
            case 11:
                if(playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if(current != null) {
                        // A fresh request code for each call keeps each PendingIntent distinct
                        // from earlier ones.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoPlayIntent = Podcast23747.createPlayPendingIntent(this, playlist, trackIndex, current.title, requestCode);
                        // Without a bound cache service, the same request goes as a DOWNLOAD
                        // start-service intent carrying the URI, the autoplay flag and the
                        // PendingIntent.
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        // Falls through to the analytics event after the switch.
                        break;
                    }
                }
                // Reached when there is no playlist or no item at trackIndex; nothing is
                // downloaded and no event is logged.
                return true;
            // Plain download: the bound service is used directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY false is sent.
            case 12:
                if(audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent fallback, so this does
            // nothing while unbound.
            case 13:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Streams regardless of the user's play mode preference.
            case 14:
                startPlayback(PlayerType.STREAM);
                break;
            // Uses the play mode from preferences, read in onStart.
            case 15:
                startPlayback(playMode);
                break;
            case 16:
                if(isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent only when the service holds this screen's playlist.
            case 17:
                if(isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind moves the service to 0 and clears the stored position of the playlist's
            // current item. The bar is reset only when the service is on the track shown here.
            case 18:
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if((audioCacheService != null) && (playlist != null)) {
                        AudioItem current = playlist.getCurrentItem();
                        if(current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    // getSeekBar lazily looks the bar up again, since onStop clears the field.
                    if(getSeekBar() != null) {
                        if(isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            // Delete goes through the bound cache service, or through a DELETE start-service
            // intent when unbound.
            case 19:
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Shared tail for stream, play and download-and-play: records a "Play" event for this
        // podcast.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast23747");
        return true;
    }

    /**
     * Recomputes the options menu on each invalidation. The go-to item shows when the service
     * holds the same list and its current index differs from the shown track: shown 3 with the
     * service on 5 makes it visible, while 3 on 3 or a current index of -1 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoTrackItem != null) {
            if((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isSamePlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download options need the global switch, the cache service and a playlist; otherwise all
        // three stay hidden.
        if(downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentUri = getCurrentFileUri();
            AudioItem current = playlist.getItem(trackIndex);
            boolean isCurrent = ((current != null) && current.isRemote());
            // isCurrent means the shown item exists and is remote; every download option also
            // needs the file to be uncached.
            boolean isNotCached = !audioCacheService.isCached(getCurrentFileUri());

            if(downloadItem != null) {
                downloadItem.setVisible(isCurrent && isNotCached && isDownloadable(currentUri));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCurrent && isNotCached && isQueuedOrDownloading(currentUri));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(isCurrent && isNotCached && audioCacheService.isCached(getCurrentFileUri()));
            }
        } else {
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

        // The base class still gets to prepare the remaining items.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share and preferences build an intent and break to startActivity;
     * every other case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share: {
                // Builds the share text as title, optional details in parentheses, then the URI.
                // With artist "A" and album "B" it gives "T (A, B) uri"; with only a date it gives
                // "T (date) uri". A date that DateParser cannot parse is left out.
                String shareText = "";
                String listeningTo = getTitle().toString();
                if(playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if(current != null) {
                        String title = current.title;
                        String artist = current.artist;
                        String album = current.album;
                        String date = current.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        // Details are added only if at least one of artist, album or date is
                        // non-empty; otherwise the plain title is used.
                        if(hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if(hasArtist) {
                                details = details + artist;
                                if(hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if(hasDate) {
                                    // Dates are formatted for the device locale with abbreviated
                                    // names.
                                    Date dt = DateParser.parse(date);
                                    if(dt != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasAlbum) {
                                details = details + album;
                                if(hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if(dt != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasDate) {
                                Date dt = DateParser.parse(date);
                                if(dt != null) {
                                    details = details + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        // The URI follows the title after a space, so recipients get a link to the
                        // episode file.
                        shareText = title + " " + current.uri;
                    }
                    // With a playlist, the share text replaces the activity title, and stays empty
                    // when no item is found at trackIndex. Without a playlist, the activity title
                    // is shared.
                    listeningTo = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                break;
            }
            // Shows the track the shared playlist is on. A toast explains when there is no
            // playlist or no current track.
            case R.id.goto_current_track: {
                int resultMessageId = R.string.error_no_playlist;
                if(playlist != null) {
                    int targetTrackIndex = playlist.getCurrentIndex();
                    if(targetTrackIndex != -1) {
                        showTrack(targetTrackIndex);
                        return true;
                    }
                    resultMessageId = R.string.no_current_track;
                }
                Toast.makeText(this, resultMessageId, Toast.LENGTH_LONG).show();
                return true;
            }
            // Download from the options menu; same two paths as context item 12.
            case R.id.download:
                if(audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Cancel from the options menu; like context item 13, it needs the bound cache
            // service.
            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            // Opens the podcast preferences; any new play mode takes effect on the next onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same rewind steps as context item 18.
            case R.id.rewind:
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if((audioCacheService != null) && (playlist != null)) {
                        AudioItem current = playlist.getCurrentItem();
                        if(current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if(getSeekBar() != null) {
                        if(isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            // Stops the service only when it holds this screen's playlist.
            case R.id.stop:
                if(isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only by the share and preferences cases, which left intent set.
        startActivity(intent);
        return true;
    }

    /**
     * Handles a relaunch of this running activity with a new intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            // Stored so that later getIntent calls, such as in onStart, see the new TRACK_INDEX.
            setIntent(intent);

            // Update the playlist if it has also changed
            Playlist newPlaylist = Podcast23747_PlaylistManager.getCurrentPlaylist();
            // A null result from the manager keeps the playlist already held.
            if(newPlaylist != null) {
                playlist = newPlaylist;
            }
            // A missing extra gives -1, and the shown track is left unchanged.
            int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(requestedIndex != -1) {
                showTrack(requestedIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receives the toolbar colours. A swatch of -1 means none was found, and the backgrounds are
     * left alone.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;

            // Update music controls color
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }

            // Update layout header color
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(headerLayout != null) {
                headerLayout.setBackgroundColor(this.swatchColor);
            }
        }

        // The tint is applied even when no swatch was found; a tint of -1 makes applyTint use the
        // theme's toolbar text colour.
        applyTint(tintColor);
    }

    /**
     * Saves the shown index so onCreate can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * Runs on each start: it reloads the playlist if needed, shows the track, reads the play mode,
     * binds both services, registers the receivers and refreshes the seek bar. onStop undoes the
     * bindings and registrations, so they are redone here each time.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Update the playlist if it has also changed
        if(playlist == null) {
            // Kept across stop and start; only a missing playlist is fetched again.
            playlist = Podcast23747_PlaylistManager.getCurrentPlaylist();
        }
        // An index already shown wins over the intent's TRACK_INDEX, so returning to the screen
        // keeps the episode the user navigated to.
        if(playlist != null) {
            if(trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(requestedIndex != -1) {
                        showTrack(requestedIndex);
                    }
                }
            }
        }

        // Read on every start so changes made in the preferences screen apply when returning.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService
        if(!serviceBound && !serviceBindingStarted) {
            // Set before binding so a second start while the callback is pending does not bind
            // again.
            serviceBindingStarted = true;
            // The START action with player type 2 is delivered when binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent bindIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

            // Bind the service to this activity, automatically creating it if the service isn't running yet.
            bindService(bindIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound or a bind is pending, only the file selection is refreshed.
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Ensure service is running, so it remains alive even after
            // the activity unbinds.
            startService(bindIntent);
            bindService(bindIntent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        } else {
            // A bind that is still pending does nothing here; the connection callback selects the
            // files itself.
            if(cacheBound) {
                if(audioCacheService != null) {
                    audioCacheService.switchFile("audio_cache.dat");
                    // Preload the per-podcast file.
                    audioCacheService.preloadFile("Podcast23747_cache.dat");
                }
            }
        }

        // Playback broadcasts from the audio service: state, text, position, track and error.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            // Indicates a stream/playback error
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            // The filters include the default category alongside their actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // File downloader broadcasts: done, progress, cancelled and error.
        if(fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Cache service broadcasts; each one is matched against the shown file's URI in the
        // receiver.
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
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Does work only if the audio service is already attached; on a fresh bind,
        // onServiceConnected calls it instead.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Undoes onStart. It saves the cache, unbinds both services, unregisters the receivers and
     * drops the view references. The flags are cleared so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Asks for the cache to be saved before the service reference is dropped below; the
        // reference may already be null.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds even if only the bind request was made, because bindService registered the
        // connection either way.
        if(serviceBound || serviceBindingStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindingStarted = false;
            audioService = null;
        }
        // Same pattern for the cache service.
        if(cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled, so onStart registers a new one next time.
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Never retain a pointer to destroyed/recreatable views.
        statusText = null;
        // A null seekBar also ends the progressUpdater loop, which checks it before each update.
        seekBar = null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shows the label of a cache state; STOPPED and READY clear the text instead of showing a
     * label.
     */
    private void setStatusText(CacheState state) {
        // Lazy init, in case the status text was invalidated (and set to null)
        // by onStop.
        if(statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null) {
            // For example, DOWNLOADED shows its label from getLabel, while READY leaves the status
            // line empty.
            if((state == CacheState.STOPPED) || (state == CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Shows a free-form message, such as buffering, progress, deleted or an error, in the same
     * status line.
     */
    private void setStatusMessage(String text) {
        // Lazy init, in case the status text was invalidated (and set to null)
        // by onStop.
        if(statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Sets the current time text. The view is found lazily, and finding it is what lets
     * startBlinking work.
     */
    private void setCurrentTimeText(String text) {
        // Lazy init of the current time text view.
        if(blinkView == null) {
            blinkView = (TextView)findViewById(R.id.time_current);
        }
        if(blinkView != null) {
            blinkView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // Lazy init of the total time text view.
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Starts the shown track. Local files and assets play directly. A remote, non-live track plays
     * from the cache if cached, streams in STREAM mode, or otherwise is downloaded if allowed. The
     * seek bar's position is passed as the start point and stored as the file's progress.
     */
    private void startPlayback(PlayerType playerType) {
        // Nothing happens without a playlist or for an index the playlist rejects.
        if((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // The service gets this list and player type 2 before the PLAY intent, so the
            // TRACK_INDEX extra refers to this list.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            // An item that is neither local, an asset, nor a remote non-live file starts nothing.
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                // Local files and assets never go through the cache service, but their position is
                // still stored if the service is bound.
                if(item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    // For example, with the bar at 90000 the PLAY intent asks the service to seek
                    // to 90000, and the cache records that value for the URI.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    setStatusText(CacheState.PLAYING);
                    startAndBindAudio(intent);
                } else if(!item.type.isLiveStream() && item.isRemote()) {
                    // Remote tracks need the cache service to check caching; without it a toast
                    // reports the cache as unavailable.
                    if(audioCacheService != null) {
                        String filename = item.uri;
                        // A cached copy is played whatever the play mode; the status says
                        // STREAMING only if the service is already streaming this same file.
                        if(audioCacheService.isCached(filename)) {
                            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // The label reflects how the service is currently playing this file,
                            // before the new PLAY intent is handled.
                            setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
                            startAndBindAudio(intent);
                        } else if(playerType == PlayerType.STREAM) {
                            // Streaming mode plays from the network without downloading; the label
                            // says PLAYING only if the service is already playing this file from a
                            // local copy.
                            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheState.PLAYING : CacheState.STREAMING);
                            startAndBindAudio(intent);
                        } else if(isDownloadable(filename)) {
                            // Downloads need a non-empty URI and external storage; otherwise a
                            // toast explains why nothing started.
                            if((filename != null)
                                    && (filename.length() > 0))
                            {
                                if(NetworkPolicy.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // The position is saved before the download starts; a false
                                    // result is reported with a toast.
                                    boolean downloadResult = audioCacheService.download(filename, true);
                                    if(!downloadResult) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only if the service is on this list's shown track; a pause click while another track
     * plays does nothing.
     */
    private void pausePlayback() {
        if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)) {
            // Immediate cache status update
            if(audioCacheService != null) {
                // The cache status becomes PAUSED at once, before the service acts on the PAUSE
                // intent.
                audioCacheService.setStatus(getCurrentFileUri(),
                        CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Sends the intent and makes sure the activity is bound to the audio service.
     */
    private void startAndBindAudio(Intent intent) {
        // Starting the service means it keeps running after this activity unbinds in onStop.
        startService(intent);
        // When not yet bound, the same intent is used to bind; onServiceConnected will refresh the
        // seek bar.
        if(!serviceBound) {
            serviceBindingStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. A click on the controls row does the
     * opposite of the current state: it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(controlsLayout == null) {
            controlsLayout = findViewById(R.id.buttons);
        }
        // Swapping the row's listener keeps it in step with the visible button.
        if(controlsLayout != null) {
            controlsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton != null) {
            if(!isPlaying) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes the seek bar from the service when it is on this track. Otherwise it shows the
     * cache's saved position, and it attaches the scrubbing listener each time. It does nothing
     * until the audio service is attached.
     */
    private void updateSeekBar() {
        boolean isPlaying = false;
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if((seekBar != null) && (audioService != null)) {
            // isPlaying here means the service is on this list's shown track, even if it is
            // paused.
            if((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)) {
                isPlaying = true;
            }
            // If this track is playing, update the seek bar with the current progress.
            if(audioService.isPrepared() && isPlaying) {
                // The seek bar uses the same units as the service's getPosition and seekTo,
                // so values pass between them unchanged.
                seekBar.setMax(audioService.getDuration());
                // Update seek bar with current progress
                int currentPosition = audioService.getPosition();
                String currentTime;
                if(currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    currentTime = FormatUtils.formatDurationMillis(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                // Set current time text view
                setCurrentTimeText(currentTime);

                // A duration of zero or below shows 0:00 as the total.
                int totalDuration = audioService.getDuration();
                setTotalTimeText((totalDuration > 0) ? FormatUtils.formatDurationMillis(totalDuration) : "0:00");
                // Start progress update polling cycle if currently playing.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Use saved progress, if available.
                AudioItem current = (playlist != null) ? playlist.getItem(trackIndex) : null;
                // For example, a saved progress of 45000 puts the bar at 45000 and the time text
                // at that duration; zero or no entry shows 0:00.
                if((audioCacheService != null) && (current != null)) {
                    int savedProgress = audioCacheService.getProgress(current.uri);
                    String currentPosition;
                    if(savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        currentPosition = FormatUtils.formatDurationMillis(savedProgress);
                    } else {
                        seekBar.setProgress(0);
                        currentPosition = "0:00";
                    }
                    setCurrentTimeText(currentPosition);
                } else {
                    // Without a cache service or an item, only the bar is reset; the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            // Scrubbing seeks the service if this track is playing, updates the
            // current time text and stores the position in the cache.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by this activity's own
                    // updates, so they do not feed back into seekTo or the stored position.
                    if(fromUser && (audioService != null)) {
                        // Scrubbing while another track plays still updates the text and the
                        // stored position for the shown file, but does not move the service.
                        if((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)) {
                            audioService.seekTo(progress);
                        }
                        // The text follows the thumb at once, without waiting for the next poll.
                        setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(),
                                    progress);
                        }
                    }
                }
            });

            // The pause button shows only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
        }
    }

    /**
     * Applies the audio service's current playback state to the buttons, the blinking and the
     * status text, reading the state straight from the service.
     */
    private void updatePlaybackState() {
        if(audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            // While playing, the seek bar is refreshed, which also starts the polling loop.
            if(state == PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                // A known cache state such as DOWNLOADED or STREAMING takes precedence over the
                // plain PLAYING label.
                setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
            } else if(state == PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheState.PAUSED);
            } else if(state == PlaybackState.Stopped) {
                // On stop, the bar and time text go back to zero and the time text blinks.
                resetProgress();
                startBlinking();
                setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
            } else if(state == PlaybackState.Preparing) {
                startBlinking();
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if((currentItem != null)
                            && currentItem.isRemote()
                            && ((audioCacheService == null) || !audioCacheService.isCached(currentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's state for the file unless it is NONE, in which case it returns the
     * fallback. For example, DOWNLOADED comes back as DOWNLOADED, while NONE with a PLAYING
     * fallback gives PLAYING. Without a cache service the fallback is always returned.
     */
    private CacheState resolveCacheState(String fileUri, CacheState fallback) {
        CacheState status;
        if(audioCacheService != null) {
            status = audioCacheService.getStatus(fileUri);
        } else {
            status = CacheState.NONE;
        }
        // Only NONE counts as unknown; every other state, including STOPPED, is returned as it is.
        if(status != CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * URI of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFileUri() {
        if(playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);
            if(current != null) {
                return current.uri;
            }
        }
        // The empty result never matches in isCurrentFile, which rejects empty URIs.
        return "";
    }

    /**
     * The bar's progress is used as the start position for playback; it is 0 when no seek bar
     * exists.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * True only for a non-empty URI equal to the shown item's URI.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null)
                && (fileUri.length() > 0)
                && fileUri.equals(getCurrentFileUri());
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track, without consulting the
     * service.
     */
    private boolean isOnCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist and its track index is the shown one; used to
     * decide pause, stop and seek actions.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
    }

    /**
     * False without the cache service. Otherwise any state except queued, downloading, downloaded
     * or playing allows a download, so NONE, STOPPED, ERROR and CANCELLED allow one.
     */
    private boolean isDownloadable(String fileUri) {
        if(audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(fileUri);
        // Not downloadable while queued, downloading, already downloaded or playing.
        return (status != CacheState.QUEUED)
                && (status != CacheState.DOWNLOADING)
                && (status != CacheState.DOWNLOADED)
                && (status != CacheState.PLAYING);
    }

    /**
     * True while the file waits in the queue or is being fetched; used to offer cancel.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if(audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(fileUri);
            if((status == CacheState.QUEUED)
                    || (status == CacheState.DOWNLOADING))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued file does not count.
     */
    private boolean isDownloading(String fileUri) {
        return (audioCacheService != null) && (audioCacheService.getStatus(fileUri) == CacheState.DOWNLOADING);
    }

    /**
     * Cache state of the file, or NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String fileUri) {
        return (audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheState.NONE;
    }

    /**
     * Leaves the status text untouched when the cache service is not bound.
     */
    private void updateCacheState(String fileUri) {
        if(audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(fileUri));
        }
    }

    /**
     * Shows the go-to item when the service holds this list, a track is shown, and the playlist's
     * current index differs from it.
     */
    private void updateGotoTrackItem() {
        if(gotoTrackItem != null) {
            boolean previousEnabledValue = gotoTrackItem.isVisible();
            boolean enable = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isOnCurrentTrack();
            // The menu is invalidated only when visibility actually changes, avoiding a rebuild on
            // every broadcast.
            if(previousEnabledValue != enable) {
                gotoTrackItem.setVisible(enable);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache state of the shown file.
     * The menu is invalidated only if something changed, and invalidation reruns
     * onPrepareOptionsMenu.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if((audioCacheService != null) && (playlist != null)) {
            String currentUri = getCurrentFileUri();
            AudioItem current = playlist.getItem(trackIndex);
            boolean isCurrent = ((current != null) && current.isRemote());
            // All three items also need the shown item to be remote and uncached.
            boolean isNotCached = !audioCacheService.isCached(currentUri);

            if(downloadItem != null) {
                boolean previousEnabledValue = downloadItem.isVisible();
                boolean visible = isCurrent && isNotCached && isDownloadable(currentUri);
                if(previousEnabledValue != visible) {
                    downloadItem.setVisible(visible);
                    menuChanged = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean previousEnabledValue = cancelDownloadItem.isVisible();
                // Cancel here follows isDownloading, so a queued file does not show it.
                boolean visible = isCurrent && isNotCached && isDownloading(currentUri);
                if(previousEnabledValue != visible) {
                    cancelDownloadItem.setVisible(visible);
                    menuChanged = true;
                }
            }
            if(deleteItem != null) {
                boolean previousEnabledValue = deleteItem.isVisible();
                boolean visible = isCurrent && isNotCached && audioCacheService.isCached(getCurrentFileUri());
                if(previousEnabledValue != visible) {
                    deleteItem.setVisible(visible);
                    menuChanged = true;
                }
            }
        } else {
            if((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        // One invalidation covers all item changes made above.
        if(menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Puts the cache's saved position for the file on the seek bar and time text.
     */
    private void restoreSavedProgress(String fileUri) {
        if(audioCacheService != null) {
            int savedProgress = audioCacheService.getProgress(fileUri);
            // A saved position of 0 or less leaves the bar where it is.
            if(savedProgress > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(savedProgress);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(savedProgress));
                }
            }
        }
    }

    /**
     * Moves the bar and the current time text back to zero.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Tints the control icons and episode texts. An argument of -1 means to take the toolbar text
     * colour from the theme; any other value is used as the colour.
     */
    private void applyTint(int tintColor) {
        if(tintColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, the previous tint stays in effect.
            if(themeResId != 0) {
                int themeId = ThemeUtils.getToolbarTextColor(this, themeResId);
                this.tintColor = themeId;
            }
        } else {
            this.tintColor = tintColor;
        }

        // The views are looked up on every call, so the tint also reaches views inflated after
        // onCreate.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null) {
            timeCurrentView.setTextColor(this.tintColor);
        }
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null) {
            statusTextView.setTextColor(this.tintColor);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if(timeTotalView != null) {
            timeTotalView.setTextColor(this.tintColor);
        }
        TextView titleView = (TextView)findViewById(R.id.track_text);
        if(titleView != null) {
            titleView.setTextColor(this.tintColor);
        }
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if(dateView != null) {
            dateView.setTextColor(this.tintColor);
        }
    }

    /**
     * Returns the seek bar, looking it up again after onStop has cleared the field; it may still
     * return null.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Shows the item at index: title, track number, date, description, cache status, duration and
     * saved position. It then refreshes menus and playback state and logs a view event. An index
     * with no item changes nothing, including trackIndex.
     */
    private void showTrack(int index) {
        if(playlist != null) {
            AudioItem item = playlist.getItem(index);
            // trackIndex changes only once the item is known to exist.
            if(item != null) {
                trackIndex = index;
                String title = item.title;
                String summary = item.description;
                String date = "";
                String artist = "";
                // Parsed dates appear as relative time with one-minute resolution (60000 ms) and
                // abbreviated month; unparseable dates are shown as given.
                if((item.date != null) && (item.date.length() > 0)) {
                    Date dt = DateParser.parse(item.date);
                    Date now = new Date();
                    if(dt != null) {
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), 60000, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView view = (TextView)findViewById(R.id.title_text);
                if(view != null) {
                    view.setText(title);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                if((trackIndex != -1) && (playlist != null)) {
                    // The number is one-based: index 0 in a list of 12 is formatted with the
                    // values 1 and 12.
                    String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if(trackView != null) {
                        trackView.setText(trackNumberText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if(trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                // An empty date hides the date view instead of showing a blank line.
                if((date != null) && (date.length() > 0)) {
                    if(dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if(descriptionView != null) {
                    // A null description shows the no_description string instead.
                    descriptionView.setText((summary != null) ? summary : getString(R.string.no_description));
                }

                TextView artistViewHeading = (TextView)findViewById(R.id.artist_heading);
                View artistViewLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                if(artist.length() > 0) {
                    if(artistViewHeading != null) {
                        artistViewHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistViewLine != null) {
                        artistViewLine.setVisibility(View.VISIBLE);
                    }
                    if(artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistViewHeading != null) {
                        artistViewHeading.setVisibility(View.GONE);
                    }
                    if(artistViewLine != null) {
                        artistViewLine.setVisibility(View.GONE);
                    }
                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The cache status is set before updatePlaybackState runs, so a playback state can
                // overwrite it.
                updateCacheState(item.uri);
                // The download progress bar stays only while this file is downloading.
                if(getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Set total track time, if known.
                if(item.duration > 0) {
                    // item.duration is multiplied by 1000 for the bar, whose units match
                    // formatDurationMillis; for example, 1800 gives a maximum of 1800000.
                    setTotalTimeText(FormatUtils.formatDuration(item.duration));
                    if(getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The saved position is shown next; if the service is playing this track,
                // updatePlaybackState below replaces it with the live position.
                restoreSavedProgress(item.uri);

                // Menu items depend on the new trackIndex, so they are refreshed after it changes.
                updateGotoTrackItem();
                updateMenuItems();

                // Brings the buttons, blinking and status in line with the service for the newly
                // shown track.
                updatePlaybackState();

                getActivityTitleForAnalytics();

                // Log track view
                Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, podcastIndex) + ")",
                        "Show Track",
                        title);
            }
        }
    }

    /**
     * Hides the download progress bar, finding it lazily.
     */
    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Adds an item only if its id is not already present, so the same action never appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if(menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }

    /**
     * Stops the time text from blinking.
     */
    private void stopBlinking() {
        if(blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts blinking only once the time view is known; the view is also made visible so it does
     * not stay hidden after a stop.
     */
    private void startBlinking() {
        if((blinker != null) && (blinkView != null)) {
            blinker.start();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Analytics title of this screen, taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23747_activity_title);
    }

    /**
     * Analytics type label for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Layout used for the activity's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to cache service broadcasts. Events carrying a URI are applied only when it equals
     * the shown file's URI, and each one updates the status text and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which branch runs; actions not matched below are ignored.
            String action = intent.getAction();
            // A cache file load refreshes the menu only for the shared file or this podcast's own
            // file.
            if("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // This activity's menu items can be updated immediately when the cache
                // is loaded
                if((fileName != null) &&
                        (fileName.equals("audio_cache.dat")
                                || fileName.equals("Podcast23747_cache.dat"))
                        )
                {
                    updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }

            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download hides the progress bar and shows
                // DOWNLOADED, then stores that status in the cache.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        // Update cache status text, and show menu option to delete file.
                        updateMenuItems();

                        setStatusText(CacheState.DOWNLOADED);
                        // With the service on this track, its current position is stored with the
                        // status. For example, at 120000 that value goes in with DOWNLOADED.
                        int progress = -1;
                        if((audioCacheService != null) && (playlist != null)) {
                            // When the service is on this track, its position is stored along with the
                            // DOWNLOADED status; -1 means no position, and then only the status
                            // changes.
                            if(isPlayingCurrentTrack()) {
                                progress = audioService.getPosition();
                            }
                            if(progress != -1) {
                                audioCacheService.setStatusProgress(fromUri, progress, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                // A deleted file shows a deleted message and a toast. After 4500 ms, the status
                // text and menu are rebuilt from the current state.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFileUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if(handler != null) {
                            // After the delay, playback state wins over the cache state: playing
                            // or paused is shown if the service reports it, otherwise the cache
                            // status.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Update cache status text and menu items
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if(audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else {
                                            if(audioCacheService != null) {
                                                setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    } else {
                                        if(audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, while the status line keeps the deleted
                        // message until the delayed update.
                        Toast.makeText(Podcast23747_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFileUri())) {
                        // Cancelled downloads show their state and bring the download option back
                        // through the menu update.
                        setStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFileUri())) {
                        // A non-empty error message from the broadcast is shown; otherwise the
                        // generic ERROR label is used.
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                        if((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the URI in the FILE extra, not in FROM_URI.
                String currentUri = getCurrentFileUri();
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(currentUri)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                    if(statusString != null) {
                        // The status string has to name a CacheState constant; valueOf throws
                        // IllegalArgumentException for any other name.
                        CacheState newStatus = CacheState.valueOf(statusString);

                        setStatusText(newStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to file downloader broadcasts for the shown file. It shows byte progress, and it
     * handles cancellation and errors by updating the status text, hiding the progress bar and
     * refreshing the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    final String currentUri = getCurrentFileUri();
                    if(fromUri.equals(currentUri)) {
                        // Missing extras count as 0 bytes.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows both sizes and the bar is filled.
                        // Without one, only the downloaded size is shown.
                        if(totalBytes > 0) {
                            String progressInfo = FormatUtils.formatByteProgress(context,
                                    progressBytes,
                                    totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(progressInfo);

                            // Both the downloaded and the total size are known.
                            int progressBytesInt = FormatUtils.toIntChecked(progressBytes);
                            // For example, 500 of 1000 bytes sets max 1000 and progress 500 and
                            // keeps the bar visible; at 1000 of 1000 the bar is hidden.
                            int totalBytesInt = FormatUtils.toIntChecked(totalBytes);
                            if(downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if(downloadProgress != null) {
                                downloadProgress.setMax(totalBytesInt);
                                downloadProgress.setProgress(progressBytesInt);

                                // Hide download progress bar when complete.
                                downloadProgress.setVisibility((progressBytesInt < totalBytesInt) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Only the downloaded size is known.
                            String progressInfo = FormatUtils.formatBytes(context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(progressInfo);
                        }
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFileUri())) {
                        // The bar is hidden and the menu is refreshed so download can be offered
                        // again.
                        setStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();

                    }
                }
            } else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFileUri())) {
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                        if((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        // The progress bar is hidden on error too, since no more progress will
                        // arrive.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts: playback state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A state change is applied in full only when it comes from player type 2 and concerns
            // the shown track as the playlist's current item. Otherwise the bar is reset, play is
            // shown and the time text blinks.
            if("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                // A missing player type reads as 0, which fails the check for type 2.
                int receiverPlayerMode = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem current = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
                // Only update indicators if message is for the current playback mode.
                if((receiverPlayerMode == 2)
                        && (playlist != null)
                        && (current != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (current.isSameAs(playlist.getCurrentItem())))
                {
                    // The state string has to name a PlaybackState constant; valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    // The same mapping as updatePlaybackState, but it uses the state carried by
                    // the broadcast.
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if(state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
                    } else if(state == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheState.PAUSED);
                    } else if(state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
                    } else if(state == PlaybackState.Preparing) {
                        startBlinking();
                        // Show buffering status if the file is streamed rather than played from the cache.
                        if(playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if((currentItem != null)
                                    && currentItem.isRemote()
                                    && ((audioCacheService == null) || !audioCacheService.isCached(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // If playback started, the "jump to current track" menu option might need to be shown.
                    if(PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        // Once playback starts, the go-to item is rechecked.
                        updateGotoTrackItem();
                    }
                } else {
                    // A state for another track or another player leaves this screen looking idle.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // Check if the media file matches the position indicator - if so,
                // update position on seekbar.
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                // Only positions for the shown file move the bar; each one is also stored as the
                // file's progress in the cache.
                if(isCurrentFile(fileUri)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(currentPosition));
                    }
                    // Storing the position lets it be restored when the screen is shown again
                    // without live playback.
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, currentPosition);
                    }
                }
            } else if("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index reads as -1. showTrack ignores an index with no item, so the
                // screen stays put.
                int receiverTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                // When the service plays this list, a different track index makes the screen
                // follow the service to that track.
                if(isPlaylistActive() && (receiverTrackIndex != trackIndex)) {
                    // The screen follows the service to its new track only when the service holds
                    // this playlist.
                    showTrack(receiverTrackIndex);
                }
            } else if("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if(audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Plays the shown track in the preferred mode and logs a "Play" analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // playMode is the user's preference as read in the last onStart.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode",
                    "Play",
                    "Podcast23747");
        }
    }

    /**
     * Pauses playback; the click does nothing unless the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // pausePlayback checks that the service holds this list and is on the shown track
            // before sending PAUSE.
            pausePlayback();
        }
    }
}
