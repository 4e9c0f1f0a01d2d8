/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, delete
 * or share it. When it has no playlist, onStart takes the one held by
 * Podcast20406_PlaylistManager. onStart then shows the track, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop releases all of
 * these and drops the cached status and seek bar views. Service and download broadcasts reach the
 * views only after they match this page's episode, either by URI through getCurrentFile or by
 * playlist identity and trackIndex. showTrack is the central refresh: it sets trackIndex, fills
 * the header and description, then resyncs status, progress, menus and buttons.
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
 * The receivers, the two service connections and the menu handlers all share the fields below.
 * Most paths check audioService, audioCacheService, playlist and the view fields for null first,
 * because onStop clears the services and some views, and the menu items exist only after
 * onCreateOptionsMenu.
 */
public class Podcast20406_Episode extends MivorioActivity {
    /**
     * audioConnection sets this from the binder's weak reference, and onServiceDisconnected and
     * onStop clear it. audioBound becomes true only once a live service reference has been
     * received.
     */
    private AudioService audioService;
    private boolean audioBound;

    // Checks whether the parent activity can be reached for the 'material' theme
    private static NavigationChecker parentChecker = new NavigationChecker();
    /**
     * Serves as the play button's listener, and through newButtonClickListener as the buttons
     * area's listener while nothing plays. It plays with playbackMode, which onStart reloads from
     * the podcast preferences.
     */
    private class PlayClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            playTrack(playbackMode);

            // Analytics - Track play action
            getActivityTitleForAnalytics();
            // The play event is logged on each tap, including taps where playTrack returned early
            // because there was no playlist or valid track.
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20406");
        }
    }

    
    /**
     * Hands off to pausePlayback, which acts only when the service holds this playlist at this
     * trackIndex. A tap while another episode plays therefore changes nothing.
     */
    private class PauseClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Handles the service's local broadcasts. onStart registers it for the state, position,
     * now-playing text, track and error actions, and onStop unregisters it. Events are matched to
     * this page's episode before any view changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the name of a PlaybackState constant, because
                // PlaybackState.valueOf below throws for any other string, including null.
                final String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                // Defaults to 0 when the extra is absent, which fails the player-type-2 test below
                // and sends the event to the reset branch.
                final int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                // A state change counts as this page's only when all three hold: the player type
                // is 2, this playlist's current index equals trackIndex, and the broadcast item is
                // the same as the playlist's current item. Anything else, such as another episode
                // starting, resets progress, shows Play and starts the time blinking.
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
                
                // Only respond to our own podcast playlists
                if (playerType == 2 && playlist != null && 
                    currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // This is one of our podcast episodes
                    updateStatusFromState(PlaybackState.valueOf(state));
                    
                    // Update Go To menu when playback state changes to Playing
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        // The Go To item is recomputed only when the new state is Playing.
                        updateGotoMenu();
                    }
                } else {
                    // Not our playlist or we're not the target track, reset UI and blink the time
                    resetProgress();
                    setPlaying(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // Position update from AudioService; update UI if it's our file
                final String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                // isCurrentFile rejects null and empty names, so a position broadcast without the
                // FILE extra is dropped.
                if (isCurrentFile(file)) {
                    // The position is used directly as seek bar progress and formatted with
                    // formatDurationMillis. The bar's max comes from updateSeekBar or showTrack,
                    // so these values must stay in the same unit.
                    final int pos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the view on demand and caches it in seekBar, which is why
                    // the next line can read the field directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatDurationMillis(pos));
                    }
                    // Saving each position lets restoreProgress and the cache branch of
                    // updateSeekBar show where listening stopped once this episode is no longer
                    // the one in the player.
                    if(audioCacheService != null) {
                        // Persist incremental progress for streaming
                        audioCacheService.setProgress(file, pos);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // Check if track changed within our playlist
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                
                // A missing extra gives -1. The page follows the new track only while this
                // playlist is the one the service holds.
                if (newTrackIndex != trackIndex && isCurrentPlaylistActive()) {
                    // Track changed, update our current track view
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // No file check is made here, so any service error shows the generic error label
                // on this page, but only while the service is bound.
                if(audioService != null) {
                    // Show generic error state
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Tracks download progress, cancellation and errors for the episode whose URI equals
     * getCurrentFile, and ignores broadcasts for other downloads. onStart registers it and onStop
     * unregisters it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{


        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)){
                // Progress
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                // getCurrentFile returns an empty string when there is no playlist or item, so the
                // non-empty test stops an empty FROM_URI from matching that case.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Current file
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                    // TOTAL_BYTES defaults to 0 when the size is unknown. Only a positive total
                    // gets the x-of-y text and the progress bar.
                    if(totalBytes > 0) {
                        final String message = FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(message);
                        // The bar view is found once and cached in downloadProgress, which
                        // hideDownloadProgress also uses.
                        ProgressBar dp = downloadProgress;
                        if (dp == null) {
                            dp = (ProgressBar) findViewById(R.id.download_progress);
                            downloadProgress = dp;
                        }
                        if (dp != null) {
                            // Progress bar
                            dp.setMax(FormatUtils.toIntChecked(totalBytes));
                            dp.setProgress(FormatUtils.toIntChecked(progressBytes));
                            // The bar hides itself once progress reaches the total. For example,
                            // 400 of 1000 bytes keeps it visible, while 1000 of 1000 sets it GONE.
                            dp.setVisibility(FormatUtils.toIntChecked(progressBytes) < FormatUtils.toIntChecked(totalBytes) ? View.VISIBLE : View.GONE);
                        }
                    } else{
                        // Total size unknown, just show downloaded amount
                        final String message = FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(message);
                    }
                    // updateMenuItems invalidates the options menu only when a visibility actually
                    // flips, so calling it on every progress broadcast does not rebuild the menu
                    // each time.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown through the error_message format.
                    // Otherwise the generic ERROR label from CacheState is used.
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }


    /**
     * Reacts to cache service broadcasts about this page's episode: load, download start and
     * finish, deletion, cancellation, errors and status changes. Each branch refreshes the status
     * line, the download-related menu items, or both.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache was loaded - update menu items as downloadable files may have changed
                final String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two cache files that this activity selects in cacheConnection and
                // onStart trigger a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || 
                                        fileName.equals("Podcast20406_cache.dat"))) {
                    updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Cache is downloading - update menu items as downloading state has changed
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
                // else ignore other downloads
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                      "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
                // Download finished
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike, since either way the file is
                // now local.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    // Update menu items to reflect downloaded state
                    updateMenuItems();
                    // Update status text to show Downloaded state instead of stuck on Downloading
                    updateStatusText(CacheState.DOWNLOADED);
                    // Runs last so the stored status is DOWNLOADED. storeCacheStatus also keeps
                    // the playback position when this episode is the one loaded in the player.
                    storeCacheStatus(fromUri, CacheState.DOWNLOADED);
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                // Cache item deleted
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Deleting this episode shows a deleted label and a long toast at once. After
                    // 4500 ms the runnable below replaces the label with the real state.
                    if (fromUri.equals(getCurrentFile())) {
                        // Show short-lived deleted status, then restore appropriate state
                        setStatusText(context.getString(R.string.status_deleted));
                        if(handler != null) {
                            // The runnable runs on the main-thread handler after the delay. By
                            // then onStop may have cleared audioService or audioCacheService, so
                            // both are checked again inside it.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore appropriate state based on current playback status
                                    if (audioService != null) {
                                        // The order of preference is playing, then paused, then
                                        // the cache's own status. With neither service bound, the
                                        // deleted label stays.
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheState.PAUSED);
                                        } else {
                                            // Not playing or paused, check cache status
                                            if(audioCacheService != null) {
                                                updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        // AudioService not available, fall back to cache status
                                        if(audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    // Update menu items to reflect deleted state
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        final String message = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast20406_Episode.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())){
                        updateStatusText(CacheState.CANCELLED);
                        // Update menu items to reflect cancelled state
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())){
                        String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }
                        // Update menu items to reflect error state
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status change
                final String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())){
                        // Unlike the other branches, this one reads the FILE extra rather than
                        // FROM_URI. The STATUS extra must be a CacheState constant name, because
                        // valueOf throws for any other string.
                        String cs = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                        if (cs != null) {
                            CacheState state = CacheState.valueOf(cs);
                            updateStatusText(state);
                            // Update menu items to reflect new state
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }



    /**
     * showTrack uses this to decide whether to hide the download bar. It returns NONE while the
     * cache service is unbound, which counts as not downloading.
     */
    private CacheState getCacheState(final String file) {
        if(audioCacheService != null) {
            return audioCacheService.getStatus(file);
        }
        return CacheState.NONE;
    }

    /**
     * Receives AudioService through a WeakBinder. If the weak reference is already empty, nothing
     * is set up and audioBound stays false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((WeakBinder) iBinder).reference.get();
            if(audioService == null) {
                return;
            }
            // Service started
            audioBound = true;
            
            // Initialize seek bar to current position
            updateSeekBar();
            
            // When this page has its own playlist, it is reconciled with the service's below. When
            // it has none, the else branch adopts the service's playlist if that playlist belongs
            // to this activity.
            if(playlist != null) {
                // We already have a playlist from field - use it if empty or same as current
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is replaced by ours, with player type 2, the
                // value the receivers and playTrack test. If both hold the same playlist, the
                // field switches to the service's object so its current index and state are the
                // ones the service updates.
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    // Service has no playlist, set ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentServicePlaylist)) {
                    // SAME playlist - use the service's reference
                    playlist = currentServicePlaylist;
                } else {
                    // DIFFERENT playlist in service - ONLY replace if service is idle
                    // Don't interrupt active playback!
                    PlaybackState serviceState = currentServicePlaylist.state;
                    // Preparing, Playing and Paused count as busy. Only in any other state is the
                    // service's playlist replaced, so opening an episode does not cut off what is
                    // playing.
                    if (serviceState != PlaybackState.Preparing && serviceState != PlaybackState.Playing && serviceState != PlaybackState.Paused) {
                        // Service is idle, safe to set our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // If service is busy, don't interfere
                }
                
                // Refresh Go To menu with the playlist we're using
                supportInvalidateOptionsMenu();
                
                // Check if we need to stop blinking
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                    // Blinking stops only when the service is paused on this very item, which
                    // matches the Paused handling in updateStatusFromState.
                    AudioItem ourCurrentItem = playlist.getCurrentItem();
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();
                    if (ourCurrentItem != null && ourCurrentItem.isSameAs(serviceCurrentItem)) {
                        stopBlink();
                    }
                }
            } else {
                // Without a playlist of our own, the service's playlist is taken if it is
                // non-empty and its player type is 2.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    // Filter by activity name/prefix so we don't show other podcast playlists
                    String current = Podcast20406_Episode.this.getClass().getName();
                    // Keeps out playlists started from other pages. This class's name must equal
                    // the playlist's className or contain its classNameFragment, and then the
                    // playlist's current track is shown.
                    if (current.equals(p.className) || current.contains(p.classNameFragment)) {
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the fields are reset here. The binding itself is released in onStop.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Receives AudioCacheService. cacheServiceBound is set even when the weak reference is empty,
     * so onStop still unbinds. With a live service, it selects the cache files and then refreshes
     * the status, progress and menus that showTrack could not fill while the service was unbound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((WeakBinder) iBinder).reference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // onStart repeats the same two calls, in the same order, when the service is
                // already bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast20406_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // Restore saved progress unless this track is the one loaded in the player
                        if (!isPlayingCurrent()) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    
    /**
     * The playlist index of the episode this page shows. It is -1 until showTrack accepts an index
     * or onCreate restores one from the saved state.
     */
    private int trackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;


    /**
     * While this is false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;

    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested prevents a second bindService call between the bind request and
     * onServiceConnected. onStop clears both flags.
     */
    private boolean cacheServiceBound, cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Filled once in onCreate by ActivityHelper.findActivityIndex. It is used to look up the
     * activity title for the show-track analytics event.
     */
    int analyticsId = -1;



    // Playback state
    private Playlist playlist;

    // UI
    private TextView totalTimeText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private TextView currentTimeText;
    private TextView statusText;
    /**
     * Holds the visibility the next blinker tick applies. Each tick applies it and then flips it,
     * so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible;
    // Toggles the current time display while blinking
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set when onStart or startAndBind requests the audio bind and cleared only in onStop, so
     * onStart does not request a second bind.
     */
    private boolean audioBindPending = false;
    
    /**
     * STREAM until onStart reads PodcastPreferences.getDefaultPlayMode. playTrack downloads an
     * uncached remote file instead of streaming it only when this is not STREAM.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so the delayed restore in the deleted-file
     * branch runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private ProgressBar downloadProgress;
    /**
     * Replaced by applyToolbarColor, which onCreate calls with -1 to use the toolbar theme's text
     * colour when that attribute resolves.
     */
    private int tintColor = -536870913;
    /**
     * These menu items are null until onCreateOptionsMenu runs, so each reader checks them.
     * onPrepareOptionsMenu, updateGotoMenu and updateMenuItems set their visibility.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;


    // UI elements
    private View buttonsView;
    /**
     * Static, so every instance shares it. While false, the options menu hides its download,
     * cancel and delete items, and the context menu leaves out its two download entries.
     */
    private static boolean allowDownload;
    private int swatchColor;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The shared static NavigationChecker decides whether the parent is reachable for the
        // material theme.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false; // Use shared toolbar color handling from MivorioActivity
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Get the localized activity title for analytics tracking
        return getString(R.string.Podcast20406_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Return the activity type for analytics tracking
        return "Podcast Episode";
    }
    
    /**
     * Called when the toolbar swatch is known. An rgb of -1 leaves both backgrounds as they are,
     * while the title colour is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int recommendedTitleColor) {
        if (rgb != -1) {
            this.swatchColor = rgb;
            // Apply swatch color to specific episode UI elements
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
            
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(recommendedTitleColor);
    }

    private void applyToolbarColor(int textColor) {
        // Use the provided color, unless it's -1
        // In that case, fall back to theme toolbar color
        if (textColor == -1) {
            // -1 means no colour was supplied, so the toolbar theme's text colour is used. If the
            // theme attribute does not resolve (resId 0), tintColor keeps its previous value.
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int color = ThemeUtils.getToolbarTextColor(this, resId);
                tintColor = color;
            }
        } else {
            // Use the provided color
            tintColor = textColor;
        }

        // SRC_IN keeps each icon's shape but fills it with tintColor. The text views below get the
        // same colour as their text colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(tintColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
        
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Points the buttons area at the pause listener while playing and at the play listener
     * otherwise, so a tap on the area does the opposite of the current state.
     */
    private void newButtonClickListener(boolean playing) {

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

    }
    
    /**
     * Looks the views up lazily, then shows exactly one of Play and Pause and switches the area
     * listener to match. Any view that is not found is skipped.
     */
    private void setPlaying(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        newButtonClickListener(playing);

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Like setTotalTime and setStatusText, this finds its view on first use and caches it. onStop
     * clears the cached statusText, so the next call finds it again.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if(totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }
    
    private void setStatusText(final String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusText != null) {
            statusText.setText(text);
        }
    }
    
    /**
     * Check if this is the current playlist in AudioService 
     */
    private boolean isCurrentPlaylistActive() {
        // Compares playlists only. Unlike isPlayingCurrent, it is true even when the service is on
        // another track of this playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    
    /**
     * A known cache state wins over the playback default. With a cached DOWNLOADED status the
     * label stays DOWNLOADED while playing, and only NONE, or an unbound cache service, yields
     * defaultState.
     */
    private CacheState getCacheStateOr(String fileName, CacheState defaultState) {
        final CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
        return cacheState != CacheState.NONE ? cacheState : defaultState;
    }
    

    private void updateStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        // STOPPED and READY clear the label. Every other state shows its CacheState label.
        if (statusText != null) {
            // Hide label for transient states
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                String label = state.getLabel(this);
                statusText.setText(label);
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * The status is stored only with a file, a cache service and a playlist. Position -1, meaning
     * AudioService is unbound or on another track, stores the status alone.
     */
    private void storeCacheStatus(final String file, final CacheState state) {
        // isPlayingCurrent also guarantees that audioService is non-null, which the position read
        // relies on.
        if (file != null && audioCacheService != null && playlist != null) {
            // Keep the current playback position together with the status when known
            final int position = isPlayingCurrent() ? audioService.getPosition() : -1;
            if (position != -1) {
                audioCacheService.setStatusProgress(file, position, state);
                return;
            }
            audioCacheService.setStatus(file, state);
        }
    }
    
    /**
     * Supplies the SEEK_TO start for playTrack. Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }
    

    /**
     * Only a positive saved progress is applied. Zero, or an unbound cache service, leaves the bar
     * and time as they are, unlike updateSeekBar, which resets them.
     */
    private void restoreProgress(final String from) {
        if(audioCacheService != null) {
            final int progress = audioCacheService.getProgress(from);
            if(progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                }
            }
        }
    }

    private SeekBar seekBar;

    /**
     * Finds the seek bar once and caches it. onStop clears the field, so the next call finds the
     * view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    
    /**
     * The seek bar is looked up on every call because onStop clears the field. Live service values
     * are used only when this playlist is the service's and its trackIndex is trackIndex;
     * otherwise the saved progress for this episode is shown. Each call installs a fresh change
     * listener, replacing the previous one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without the service nothing is updated, not even the change listener. The connection
        // callback calls this again once the service is bound.
        if (seekBar == null || audioService == null) {
            return;
        }
        
        // Check if this is the current track in the current playlist
        boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                                   audioService.trackIndex == trackIndex;
        
        // Live values are used only when the service has a prepared track and that track is this
        // page's. For example, our track at 65000 of 1800000 gives a max of 1800000 and progress
        // 65000.
        if (audioService.isPrepared() && isCurrentPlaylist) {
            seekBar.setMax(audioService.getDuration());
            
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatDurationMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(FormatUtils.formatDurationMillis(duration));
            } else {
                setTotalTime("0:00");
            }
            
            // Start position updates if playing
            if (audioService.isPlaying()) {
                // Posts progressUpdater once. It then reposts itself every 1000 ms while the
                // service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // If not current (paused elsewhere or different track), show progress from cache for this episode if available
            AudioItem ai = null;
            // Otherwise the bar shows this page's saved progress, or zero when none is saved.
            if (playlist != null) {
                ai = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && ai != null) {
                int progress = audioCacheService.getProgress(ai.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or item, only the bar is zeroed and the time text keeps
                // its old value.
                seekBar.setProgress(0);
            }
        }
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out this class's own setProgress calls, which also reach
                // onProgressChanged.
                if (fromUser && audioService != null) {
                    boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                                               audioService.trackIndex == trackIndex;
                    // A drag seeks the service only on the episode it is playing. On any other
                    // episode the position is just saved, and the next playTrack starts from it
                    // through getSeekPosition.
                    if (isCurrentPlaylist) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    // Persist incremental progress to cache for this file
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No action needed
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No action needed
            }
        });
        
        // The button shows Pause only when the service is playing this page's track.
        setPlaying(audioService.isPlaying() && isCurrentPlaylist);
    }
    
    /**
     * Runs on the seek bar's message queue. It stops rescheduling when playback pauses or stops,
     * or when onStop clears seekBar or audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                                           audioService.trackIndex == trackIndex;
                // Progress changes only for this page's track, but the loop keeps running while
                // the service plays any track.
                if (isCurrentPlaylist) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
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
    
    /**
     * Zeroes the bar and the time text. Used when playback stops or when a state broadcast for
     * another episode arrives.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }
    
    /**
     * Needs currentTimeText, which only setCurrentTime looks up, so a blink starts only after some
     * time text has been set. The blinker is started and the text is forced visible right away.
     */
    private void startBlink() {
        if(blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    private void stopBlink() {
        if(blinker != null) {
            blinker.stop();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Builds the controls and their listeners. onStart, which runs after this, fetches the
     * playlist and shows the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize UI
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast20406_activity_title);

        // The episode controls layout is inflated into the music_controls stub. NO_ID keeps the
        // inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null) {
                // Failed to inflate stub for episode controls; hide the view placeholder
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for a context menu makes a long press open the play,
            // download and cache entries built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Register the buttons view for context menu (we replace its click listener
            // with our custom handler elsewhere)
            registerForContextMenu(buttonsView);
        }
        
        // Initialize analytics ID
        if (analyticsId == -1) {
            analyticsId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365"+".Podcast20406");
        }

        if (savedInstanceState != null) {
            // The restored index is shown later by onStart, which fetches the playlist first.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        
        // Fall back to the track index from the intent
        if (playlist != null && trackIndex == -1) {
            // Reached only with a playlist and no restored index, in which case the index comes
            // from the intent's TRACK_INDEX extra.
            Intent intent = getIntent();
            if (intent != null) {
                int indexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20406_PlaylistManager.getCurrentPlaylist();
                showTrack(indexFromIntent);
            }
        }

        // Load ad at the bottom of this activity
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats the same banner load.
        AdHelper.loadBanner(this, contentAdLayout);

        // Set volume control to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply theme tint colors
        applyToolbarColor(-1);   // Use theme default color
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Recomputes the visibility of each menu item on every menu preparation, whereas
     * updateMenuItems applies only changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go To shows when the service holds this playlist at a current index that is not this
        // page's track. For example, with the service on index 4 and this page on 2, it is
        // visible.
        if (gotoCurrentItem != null) {
            // Show "Go To" menu if we have a playlist, AudioService, and a different track is playing in this playlist
            if (playlist != null && audioService != null) {
                // Check if current track is different from our track
                boolean isDifferentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && 
                           playlist.getCurrentIndex() != -1 && 
                           playlist.getCurrentIndex() != trackIndex;
                gotoCurrentItem.setVisible(isDifferentTrack);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download menu items - show when file is downloadable and not cached
        if(allowDownload && audioCacheService != null && playlist != null) {
            // Check if current file is downloadable
            String currentFile = getCurrentFile();
            // An item counts as downloadable only when it is remote and not yet cached. Download
            // then also needs canDownload, and cancel needs a queued or downloading status.
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
            
            if(downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentFile));
            }
            
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
            }
            
            if (deleteItem != null) {
                deleteItem.setVisible(isDownloadable && audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            // Hide download menu items if cache service not available
            if(downloadItem != null) downloadItem.setVisible(false);
            if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if(deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The item references are kept so later code can toggle them without a Menu argument.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        
        // Find download menu items
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share button visibility
        if (shareEnabled) {
            MenuItem ab = menu.findItem(R.id.share);
            if (ab != null) {
                ab.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(ab != null) {
                    ab.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    ab.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Skips ids already present, so adding the same entry in two branches does not duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        MenuItem existing = menu.findItem(id);
        if (existing == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }
    
    /**
     * Handles the context entries 11 to 19 added by onCreateContextMenu. Entries that return skip
     * the analytics event. Those that break, namely a started download-and-play, stream and play,
     * fall through to the play event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        Intent intent;
        switch(item.getItemId()) {
            case 11:
                if (playlist != null) {
                    // Start audio download and play when completed
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing one created earlier for another track.
                        int requestId = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast20406.createPlayPendingIntent(this, playlist, trackIndex, ai.title, requestId);
                        if (audioCacheService != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the service is started with the file, the auto-play flag
                            // and the pending intent as extras.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                            // Set auto-play flag in the intent
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // With no playlist or item nothing was started, so no play event is logged.
                return true;
            case 12:
                if (audioCacheService != null) {
                    // Start audio download
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    // Set auto-play flag in the intent
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    // cancel audio download
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Stream
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                // Play
                playTrack(playbackMode);
                break;
            case 16:
                if (isPlayingCurrent()) {
                    // Pause
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop applies to whatever the service plays from this playlist, even another of
                // its tracks.
                if (isCurrentPlaylistActive()) {
                    // Stop
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind seeks the service's current track to 0 and clears the saved progress of
                // the playlist's current item. The bar is zeroed only when that track is this
                // page's.
                if (isCurrentPlaylistActive()) {
                    // Rewind
                    audioService.seekTo(0);
                    // Persist cleared progress for streaming/cached file
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) audioCacheService.setProgress(item1.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Analytics - Track menu play action
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20406");
        return true;
    }
    
    /**
     * Built fresh on every long press. Without the cache service or a playlist, only the header
     * title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null) {
            // Downloadable and not yet cached
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                downloadable = true;
            }
            if(downloadable) {
                // Download options
                if (allowDownload && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel download if already queued or downloading
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream options
                CacheState state;
                // Stream is offered only when the file is in none of the streaming, downloading,
                // downloaded, playing or paused states. The assignment inside the condition reads
                // the status once.
                if (audioCacheService != null && (state = audioCacheService.getStatus(getCurrentFile())) != CacheState.STREAMING
                        && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
                        && state != CacheState.PLAYING && state != CacheState.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrent is tested first, which also makes sure audioService is non-null
                // before isPlaying is called.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else{
                // Not downloadable or already cached
                if (audioService == null) {
                    // AudioService not available, only offer Play
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        // Without the service, isPlayingCurrent is false, so the || stops at its
                        // first operand and Play is added without touching audioService.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Show rewind option if seek bar indicates progress
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind appears once the bar shows any progress, whether live or restored from
                // the cache.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Show delete option if the file is cached
            if (audioCacheService.isCached(getCurrentFile())) {
                // Delete appears whenever the file is cached, whether or not the download entries
                // were shown.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }




    
    /**
     * A file may be downloaded unless it is queued, downloading, downloaded or playing. States
     * such as NONE, ERROR and CANCELLED allow a new attempt.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) return false;
        
        CacheState status = audioCacheService.getStatus(uri);
        return status != CacheState.QUEUED && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
    }

    /**
     * The cancel entry of the context menu uses this, and so does the cancel item in
     * onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheState status = audioCacheService.getStatus(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading. updateMenuItems uses it, so there a queued file does
     * not show the cancel item.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheState status = audioCacheService.getStatus(uri);
        return status == CacheState.DOWNLOADING;
    }



    /**
     * Reuses this activity for a new episode. The intent is stored for getIntent, the manager's
     * current playlist replaces the field when present, and a TRACK_INDEX other than -1 is shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            
            // Fetch playlist from PlaylistManager
            Playlist p = Podcast20406_PlaylistManager.getCurrentPlaylist();
            if(p != null) {
                playlist = p;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if(track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /**
     * The bottom banner is loaded again when the base class triggers its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad at the bottom of this activity
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Each handled id returns true, so only ids not listed here reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch(item.getItemId()){
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Download without auto-play. The bound service is called directly; otherwise the
            // service is started with the file and AUTOPLAY false.
            case R.id.download:
                if (audioCacheService != null) {
                    // Start audio download
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    // Set auto-play flag in the intent
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // Cancel audio download
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else{
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same steps as context entry 18: seek the service's track to 0, clear the saved
                // progress of the playlist's current item, and zero the bar only for this page's
                // track.
                if (isCurrentPlaylistActive()) {
                    // Rewind
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) audioCacheService.setProgress(item2.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isCurrentPlaylistActive()) {
                    // Stop playback
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Moves this page to the playlist's current index, which can differ from the service's
            // trackIndex. A toast explains the failure when there is no playlist or no current
            // track.
            case R.id.goto_current_track:
                String errorMsg = null;
                
                if (playlist != null) {
                    // Check if playlist has a current track
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        errorMsg = getString(R.string.no_current_track);
                    }
                } else {
                    errorMsg = getString(R.string.error_no_playlist);
                }
                
                // Show error message for any failure case
                if (errorMsg != null) {
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
                
                return true; // Consume the menu click
            // Builds "title (artist, album, date) uri" and leaves out absent parts. For example,
            // title Ep 1, artist A, no album and a parseable date give "Ep 1 (A, short date) uri".
            // A date DateParser cannot parse is dropped.
            case R.id.share:
                // Share the current track; falls back to the activity title without a playlist
                String textToShare = "";
                String shareSubject = getTitle().toString();

                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        String trackName = current.title;
                        String artist = current.artist;
                        String album = current.album;
                        String releaseDate = current.date;

                        // Track if we have any additional info
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

                        // Build the track info starting with the title
                        String trackWithInfo = trackName;

                        if (hasArtist || hasAlbum || hasReleaseDate) {
                            trackWithInfo += " (";

                            // Add artist and album first if available
                            if (hasArtist) {
                                trackWithInfo += artist;
                                if (hasAlbum) {
                                    trackWithInfo += ", " + album;
                                }
                                // Add release date after artist/album combination
                                if (hasReleaseDate) {
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) {
                                        String formattedDate = DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackWithInfo += ", " + formattedDate;
                                    }
                                }
                            } else if (hasAlbum) {
                                trackWithInfo += album;
                                // Add release date after album
                                if (hasReleaseDate) {
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) {
                                        String formattedDate = DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackWithInfo += ", " + formattedDate;
                                    }
                                }
                            } else if (hasReleaseDate) {
                                // Only release date, no artist or album
                                Date date = DateParser.parse(releaseDate);
                                if (date != null) {
                                    String formattedDate = DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    trackWithInfo += formattedDate;
                                }
                            }

                            trackWithInfo += ")";
                        }

                        // Add the track info and URL to the final text
                        textToShare = trackWithInfo + " " + current.uri;
                    }
                    // With a playlist, the built text replaces the activity title as the subject.
                    shareSubject = textToShare;
                }

                // The text is wrapped in the listening_to string and sent as plain text through
                // ACTION_SEND, started directly without a chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String listeningMessage = getString(R.string.listening_to, shareSubject);
                intent.putExtra(Intent.EXTRA_TEXT, listeningMessage);
                startActivity(intent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Chooses how to start this page's track. Local files and assets play at the seek bar
     * position. Remote non-live items play from the cache if cached, stream in STREAM mode, or are
     * otherwise downloaded for later play. Live streams play without a seek position. An invalid
     * index or an absent item does nothing.
     */
    private void playTrack(final PlayerType ptype) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist before any play intent, so the TRACK_INDEX extra below
        // indexes this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Anything that is neither a local file nor an asset goes through the remote branches.
        // Such an item that is also not remote plays nothing.
        if (!item.isLocalFile() && !item.isAsset()) {
            if (!item.type.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isCached(item.uri)) {
                        // Play the cached file
                        Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        // The bar position becomes the start point and is saved as this file's
                        // progress, so the cache matches what the service is told.
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // Shows STREAMING if the service is already streaming this same file, and
                        // PLAYING otherwise.
                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                ? CacheState.STREAMING : CacheState.PLAYING);
                        startAndBind(playIntent);
                        return;
                    }
                    if (ptype == PlayerType.STREAM) {
                        // Stream the remote file
                        Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // The mirror of the cached case: shows PLAYING only if the service already
                        // plays this file from a local copy, and STREAMING otherwise.
                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                ? CacheState.PLAYING : CacheState.STREAMING);
                        startAndBind(playIntent);
                        return;
                    }
                    // Reached only in a non-stream mode with the file uncached. When canDownload
                    // is false, for example while the file is already queued, nothing happens.
                    if (canDownload(item.uri)) {
                        // Download first, playback starts when the download completes
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            if (NetworkPolicy.isExternalStorageAvailable()) {
                                // The start position is saved before the download request. A false
                                // return from download shows a toast.
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                if (!audioCacheService.download(uri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                } else {
                    // Remote non-live files need the cache service even to stream, so without it
                    // only a toast appears.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            } else if (item.isRemote()) {
                // Live stream, play the remote stream directly
                Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                updateStatusText(CacheState.STREAMING);
                startAndBind(playIntent);
            }
        } else {
            // Local item, play directly
            Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            updateStatusText(CacheState.PLAYING);
            startAndBind(playIntent);
        }
    }

    /**
     * Starting the service keeps it running apart from the binding. The bind follows only if not
     * yet bound; otherwise the seek bar is refreshed at once, since no connection callback will
     * come.
     */
    private void startAndBind(final Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    
    /**
     * Marks the file PAUSED in the cache before sending the pause intent, so the cache status
     * changes without waiting for the service's state broadcast.
     */
    private void pausePlayback() {
        // Check if THIS podcast episode is actually playing before pausing
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            // Immediately set cache status to Paused for responsive UI
            if(audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
            }
            Intent pause = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pause);
        }
    }

    
    /**
     * Returns this page's episode URI, or an empty string when there is no playlist or item.
     * Callers that compare URIs test for non-empty values first.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }
    
    /**
     * Called at the end of showTrack, after restoreProgress, so in the Playing state
     * updateSeekBar's live values replace the restored ones. It reads the service's state
     * whichever track the service holds.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        setPlaying(audioService.isPlaying());
        PlaybackState state = audioService.getPlaybackState();

        if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            updateStatusText(getCacheStateOr(getCurrentFile(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            stopBlink();
            updateStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            updateStatusText(getCacheStateOr(getCurrentFile(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlink();

            // check whether downloading
            if(playlist != null) {
                final AudioItem ai = playlist.getItem(trackIndex);
                if (ai != null && ai.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isCached(ai.uri)) {
                        // Preparing a remote file that is not cached shows the buffering label. A
                        // cached file keeps its previous label.
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateStatusFor(final String file) {
        if(audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(file));
        }
    }

    /**
     * Applies a state from a STATE_CHANGED broadcast that has already been matched to this page's
     * episode. Playing also restarts the seek bar updates through updateSeekBar.
     */
    private void updateStatusFromState(final PlaybackState state) {
        setPlaying(state == PlaybackState.Playing);

        if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            updateStatusText(getCacheStateOr(getCurrentFile(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            stopBlink();
            updateStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            updateStatusText(getCacheStateOr(getCurrentFile(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlink();
            // check whether downloading
            if(playlist != null) {
                final AudioItem ai = playlist.getItem(trackIndex);
                if (ai != null && ai.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isCached(ai.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }


    
    /**
     * Hide any active download progress indicators in the UI
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Update the Go To menu item visibility based on currently playing track
     */
    private void updateGotoMenu() {
        // The menu is invalidated only when the visibility really changes. Go To shows when the
        // service holds this playlist and the playlist's current index is not trackIndex.
        if (gotoCurrentItem != null) {
            // Only update if the current visibility needs to change
            boolean shouldShowGoto = audioService != null && trackIndex != -1 && 
                                   isCurrentPlaylistActive() && !isCurrentTrack();
            
            if (gotoCurrentItem.isVisible() != shouldShowGoto) {
                gotoCurrentItem.setVisible(shouldShowGoto);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Check if the track being shown is the currently playing track
     */
    private boolean isPlayingCurrent() {
        // Uses the service's own trackIndex, while isCurrentTrack below uses the playlist's
        // current index.
        return audioService != null && playlist != null && 
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.trackIndex == trackIndex;
    }
    
    /**
     * Check if this is the current track in the current playlist
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    private boolean isCurrentFile(final String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }
    
    /**
     * Update download menu items visibility based on current file status
     */
    private void updateMenuItems() {
        // Follows the same rules as onPrepareOptionsMenu except for cancel, which uses
        // isDownloading. The menu is invalidated only when at least one item changed.
        if(audioCacheService != null && playlist != null) {
            // Check if current file is downloadable
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
            
            boolean needsUpdate = false;
            
            if (downloadItem != null) {
                final boolean downloadable = isDownloadable && canDownload(currentFile);
                if (downloadItem.isVisible() != downloadable) {
                    downloadItem.setVisible(downloadable);
                    needsUpdate = true;
                }
            }
            
            if (cancelDownloadItem != null) {
                final boolean cancelable = isDownloadable && isDownloading(currentFile);
                if (cancelDownloadItem.isVisible() != cancelable) {
                    cancelDownloadItem.setVisible(cancelable);
                    needsUpdate = true;
                }
            }
            
            if (deleteItem != null) {
                final boolean deletable = isDownloadable && audioCacheService.isCached(currentFile);
                if (deleteItem.isVisible() != deletable) {
                    deleteItem.setVisible(deletable);
                    needsUpdate = true;
                }
            }
            
            // If any visibility changed, invalidate the options menu to refresh
            if (needsUpdate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Hide all if no cache service or playlist
            boolean needsUpdate = false;
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
            
            if (needsUpdate) {
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Display the given track of the playlist
     */
    private void showTrack(int trackIndex) {
        // Changes nothing for a null playlist or an index with no item, so an index set here
        // refers to an existing item.
        if(playlist == null) {
            return;
        }
        
        AudioItem item = playlist.getItem(trackIndex);
        if(item == null) {
            return;
        }
            
        // Update current track
        this.trackIndex = trackIndex;
        String trackTitle = item.title;
        String description = item.description;
        String dateText = "";
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date currentDate = new Date();
            if(date != null) {
                // A parsed date becomes abbreviated relative text measured against now. A date
                // DateParser cannot read is shown as given.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }
        String artist = "";

        TextView headerTitle = (TextView) findViewById(R.id.title_text);
        if(headerTitle != null) {
            // Show track title in header
            headerTitle.setText(trackTitle);
        }
        
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if(this.trackIndex != -1 && playlist != null) {
            // x_of_y is 1-based: index 0 in a 12-item playlist passes 1 and 12.
            String trackCountText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if(trackText != null) {
                // Show track index / track count under app bar
                trackText.setText(trackCountText);
                trackText.setVisibility(View.VISIBLE);
            }
        } else{
            if(trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }
        
        TextView popDate = (TextView) findViewById(R.id.date_text);
        if(dateText != null && dateText.length() > 0) {
            if(popDate != null) {
                // Show publication date
                popDate.setText(dateText);
                popDate.setVisibility(View.VISIBLE);
            }
        } else{
            if(popDate != null) {
                popDate.setVisibility(View.GONE);
            }
        }
        
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Show item description
            descriptionText.setText(description != null ? description : getString(R.string.no_description));
        }
        
        TextView artistTitle = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // artist is the empty string here, so the artist heading, line and text are hidden.
        if(artist.length() > 0) {
            if(artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
            if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if(artistText != null) {
                // Show artist name in description
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else{
            if(artistTitle != null) artistTitle.setVisibility(View.GONE);
            if(artistLine != null) artistLine.setVisibility(View.GONE);
            if(artistText != null) artistText.setVisibility(View.GONE);
        }

        // Update status line for current page
        updateStatusFor(item.uri);

        // Hide download progress if not downloading this file
        if(getCacheState(item.uri) != CacheState.DOWNLOADING) {
            // The download bar stays only while this file is DOWNLOADING. With the cache service
            // unbound, getCacheState gives NONE and the bar is hidden.
            hideDownloadProgress();
        }
        
        
        // Show total time
        if(item.duration > 0) {
            // item.duration is in seconds here and is formatted with formatDuration, while the
            // seek bar works in milliseconds: 1800 seconds gives a max of 1800000.
            setTotalTime(FormatUtils.formatDuration(item.duration));
            if(getSeekBar() != null) {
                // Make sure to set max to duration in milliseconds
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Set progress bar
        restoreProgress(item.uri);

        // Update Go To menu visibility
        updateGotoMenu();
        
        // Update download menu items visibility
        updateMenuItems();
        
        // Update button states based on current playback status
        syncPlaybackState();

        // Track analytics event
        getActivityTitleForAnalytics();
        // The event name includes the activity title looked up through analyticsId, and the label
        // is the track title.
        Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, analyticsId) + ")", "Show Track", trackTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Saved under Track. onCreate reads it back and onStart shows it.
        super.onSaveInstanceState(outState);

        // Store the track index
        outState.putInt("Track", trackIndex);
    }
    
    /**
     * The playlist is fetched before showTrack. showTrack's cache-dependent parts do nothing until
     * the cache service connects, and then cacheConnection repeats them. Bindings and receivers
     * are set up here once per start, matching what onStop releases.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        if (playlist == null) {
            // Look for the playlist held by the playlist manager
            Playlist p = Podcast20406_PlaylistManager.getCurrentPlaylist();
            if(p != null){
                playlist = p;
            }
        }
        
        // Set up the UI
        if (playlist != null) {
            // A restored or earlier index takes precedence over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                // Update activity for restored track
                showTrack(trackIndex);

            } else{
                // Update activity for track index
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with player type 2 in the intent. startAndBind
        // starts it when playback begins.
        if(!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT raising its priority.
        // When it is still bound, the cache files are selected again instead.
        if(!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // Cache Service.
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20406_cache.dat");
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so each start registers every receiver once.
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if(downloadReceiver == null) {
            // Create receiver for download progress and completion
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter begunFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            begunFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            begunFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            begunFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            begunFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            begunFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            begunFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, begunFilter);
            }
        }

        // Set seek bar position
        updateSeekBar();
    }
    
    /**
     * Releases everything onStart acquired, after asking the cache service to save its state while
     * the reference is still set.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Ask the cache service to save its state
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds even while a bind is still pending, since bindService has already been called.
        // Resetting both flags lets the next onStart bind again.
        if(audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if(cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if(audioReceiver != null) {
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

        // Clearing these makes later calls look the views up again. It also stops progressUpdater,
        // which checks seekBar before each update.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
}
