/*
 * Shows one podcast episode from a shared playlist and runs its playback and offline caching
 * through two bound services: AudioService plays audio, and AudioCacheService keeps downloads,
 * saved positions and a status per file. onStart picks up the playlist and track, binds both
 * services and registers three local broadcast receivers. The service connections then reconcile
 * the activity's playlist with the service's, and the receivers keep the status line, seek bar,
 * play/pause buttons and menu items in step with broadcasts about the file that getCurrentFile
 * returns. Menu actions send play, pause, stop, download and delete requests, as direct calls on a
 * bound service or as intents when it is not bound. onStop saves the cache, unbinds and
 * unregisters.
 */
package com.mivorio.dev430593.app578365;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

/**
 * The displayed episode is the pair playlist and trackIndex. Most helpers compare that pair with
 * the service's playlist and its trackIndex to decide whether the service is working on this
 * episode or on something else.
 */
public class Podcast20838_Episode extends MivorioActivity {

    /**
     * Obtained in onCreate. onStart registers the receivers through it and onStop unregisters
     * them, so the broadcast handlers only run while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the weak binder in onServiceConnected and cleared on disconnect and in onStop, so
     * every use below checks it for null first.
     */
    private AudioService audioService;
    /**
     * audioServiceBound becomes true only once the connection delivers a live service.
     * audioServiceBinding is set as soon as bindService is called and keeps onStart from binding a
     * second time before that happens; onStop resets both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;

    /**
     * Cache service reference, with the same lifecycle as audioService: set on connect, nulled on
     * disconnect and in onStop.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested stops onStart from issuing a second bind while the first is pending;
     * cacheBound is set by the connection callback. onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Stays -1 until onCreate looks it up through ActivityHelper; it is used only to build the
     * analytics label in loadTrack.
     */
    int podcastId = -1;
    /**
     * -1 means no track is shown. Only loadTrack assigns it, and only after the playlist confirms
     * an item exists at that index; onSaveInstanceState persists it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Taken from Podcast20838_PlaylistManager, or from the service when the service already holds
     * a matching playlist; in that case the service's instance replaces the local one, so
     * current-index reads follow the service.
     */
    private Playlist playlist;

    /**
     * Looked up lazily by the download receiver and hideDownloadProgress; it stays null if the
     * layout has no download_progress view.
     */
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    /**
     * Listeners are kept as fields so updateControls can swap the controls layout's click handler
     * between play and pause without allocating new ones.
     */
    private final View.OnClickListener playClickListener = new PlayClickListener();

    private ImageButton pauseButton;
    private final View.OnClickListener pauseClickListener = new PauseClickListener();

    /**
     * The R.id.buttons container. updateControls points its click listener at pause while playing
     * and at play otherwise, so a tap anywhere in it toggles playback.
     */
    private View controlsLayout;

    /**
     * Captured in onCreateOptionsMenu; until the menu exists it is null and updateGotoMenu does
     * nothing.
     */
    private MenuItem gotoCurrentItem;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static NavigationChecker parentChecker = new NavigationChecker();

    /**
     * Reachability of the parent screen is delegated to the shared checker with the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent classes come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Returning true marks this screen as a detail activity for the base class.
        return true;
    }

    /**
     * Download, cancel and delete menu items, captured when the options menu is inflated and
     * toggled by updateMenuItems and onPrepareOptionsMenu.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    /**
     * With this true, onCreateOptionsMenu keeps the share item and pins it to the toolbar; with
     * false it removes the item.
     */
    private boolean showShareOption = true;

    /**
     * Starting ARGB value for the control tint; setColor replaces it once a color is resolved from
     * the toolbar theme or the swatch.
     */
    private int controlColor = 0xDFFFFFFF;

    /**
     * Flipped after each blinker tick, so successive ticks alternate timeCurrent between VISIBLE
     * and INVISIBLE.
     */
    private boolean blinkVisible;
    /**
     * Each run shows or hides the elapsed-time label and flips blinkVisible; it does nothing until
     * timeCurrent has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Null means not registered. onStart creates and registers each receiver only when its field
     * is null, and onStop unregisters it and sets the field back to null, so repeated start/stop
     * cycles never register twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Static and read by onPrepareOptionsMenu and onCreateContextMenu. While false, the options
     * menu hides download, cancel and delete, and the context menu leaves out the two download
     * entries.
     */
    private static boolean downloadEnabled;

    /**
     * Starts as STREAM and is reread from PodcastPreferences on every onStart; the play button and
     * the context "play" entry pass it to playTrack.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Elapsed and total time labels, looked up on first use by setTimeCurrentText and
     * setTotalTimeText.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;

    /**
     * Lazy lookup. Callers that test getSeekBar() for non-null and then use the seekBar field
     * directly depend on this call having filled the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Handles playback broadcasts from AudioService and maps them onto the controls, status line
     * and seek bar of the displayed track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // State changes carry the state name, the player type and the item the service is on.
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
                // Anything that is not about this screen's track is treated as "not playing here".
                // For example, if the service moves to track 3 while this screen shows track 5,
                // getCurrentIndex() is 3, the test 3 != 5 holds, and the screen resets to 0:00,
                // shows the play button and blinks. A player type other than 2, a missing playlist
                // or item, or an item that differs from the playlist's current one leads to the
                // same reset.
                if ((playerType != 2) || (playlist == null) ||
                        (currentItem == null) || (playlist.getCurrentIndex() != trackIndex)
                        || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    // state change for another player or another track
                    resetProgress();
                    updateControls(false);
                    startBlinking();
                    return;
                }

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException if the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                // Playing: updateSeekBar sets the range and position and starts the one-second
                // poll. The status comes from the cache, falling back to PLAYING when the cache
                // reports NONE.
                if (state == AudioService.PlaybackState.Playing) {
                    updateControls(true);
                    updateSeekBar();
                    startBlinking();
                    showStatus(resolveState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    updateGotoMenu();
                } else {
                    updateControls(false);

                    // Paused stops the blinking so the elapsed time stays steady; blinking
                    // otherwise marks a track that is not actively playing.
                    if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showStatus(resolveState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote()
                                    && ((audioCacheService == null) || !audioCacheService.isCached(track.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go into the seek bar and into the cache's saved progress for
                // this file, so the stored position follows the service even when no one touches
                // the bar.
                String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekTo = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setTimeCurrentText(FormatUtils.formatDurationMillis(seekTo));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekTo);
                    }
                }

            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored

            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to another track only while the service plays this
                // activity's playlist. loadTrack ignores an index with no item, including the -1
                // default.
                int track = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                if (track != trackIndex && isPlaylistActive()) {
                    loadTrack(track);
                }

            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // Error state is shown only while the service is bound; an error that arrives with
                // no binding leaves the status untouched.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reports raw download progress, cancellation and errors for the displayed file.
     * getCurrentFile returns "" when no track is loaded, and the non-empty check on fromUri keeps
     * such broadcasts from matching it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                    // With a known size the bar shows real progress. For example, PROGRESS_BYTES
                    // 500000 and TOTAL_BYTES 1000000 give a bar with max 1000000 and progress
                    // 500000, left visible; at 1000000 of 1000000 progress is not below total, so
                    // the bar is hidden. When TOTAL_BYTES is 0 only the byte count is shown and
                    // the bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusText(FormatUtils.formatByteProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = FormatUtils.toIntChecked(progressBytes);
                        int total = FormatUtils.toIntChecked(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);

                            // The bar disappears by itself once the byte count reaches the total,
                            // before any DOWNLOADED broadcast arrives.
                            downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        setStatusText(FormatUtils.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menu visibility depends on the cache status, which changes as the download
                    // moves on.
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // A cancelled download shows the CANCELLED label and hides the bar, since no
                    // further progress broadcasts follow.
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // A non-empty error text from the downloader is shown inside the error_message
                    // format; otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Hides the download bar; if the layout has no download_progress view this does nothing.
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
     * Handles cache service broadcasts about the displayed file's download, deletion and status,
     * and updates the status line and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Both a finished download and a file that was already cached end in the DOWNLOADED
            // state for this screen.
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);

                    // After a download, the cache entry is marked DOWNLOADED. If the service is
                    // on this track, its current position is saved along with the status.
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // download successful - make sure the state and progress are synced
                        int seekTo = -1;
                        // The live position is read only when the service plays this playlist and
                        // is on this track. Otherwise seekTo stays -1, and setStatus below changes
                        // the status without overwriting the saved progress.
                        if (isCurrentPlaying()) {
                            seekTo = audioService.getPosition();
                        }

                        if (seekTo != -1) {
                            // we have a seek position to save
                            audioCacheService.setStatusProgress(fromUri, seekTo, CacheItem.CacheState.DOWNLOADED);

                        } else {
                            // we don't have a valid seek position
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                // Reacts only to the two cache files that the cache connection switches to and
                // preloads, since menu items depend on their contents.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast20838_cache.dat")) {
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // The "deleted" text is temporary. After 4500 ms the runnable replaces it with
                    // the real state: playing or paused from the service when bound, otherwise the
                    // cache's status for the file, and then refreshes the menu.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The handler was created on the thread that built the activity, so the
                        // delayed runnable runs there and can touch views.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // show actual status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    showStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown for the deletion even when no handler is available for
                    // the delayed status refresh.
                    Toast.makeText(Podcast20838_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // Cancellation reported by the cache service, as opposed to the file
                    // downloader above; both show the same CANCELLED label.
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // As with the downloader's errors, a non-empty message is preferred over the
                    // generic ERROR label.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the file in the FILE extra rather than FROM_URI, and match
                // only the displayed track's uri.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFile())) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                    if (statusStr != null) {
                        // The STATUS extra must name a CacheState constant, or valueOf throws
                        // IllegalArgumentException.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Connects to AudioService and reconciles playlists: this activity's playlist is handed over,
     * adopted from the service, or left aside while the service plays something else.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a weak reference; if get() returns null the
            // connection is abandoned and audioServiceBound stays false.
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            if (audioService == null) {
                return; // this is fatal - we can't bind to the service
            }

            audioServiceBound = true;
            // Runs before the reconciliation below, using the playlist fields as they are at this
            // point; it also installs the seek bar listener.
            updateSeekBar();

            // Check to see if the service is already playing a playlist prepared by this activity
            if (playlist != null) {
                // compare the playlists
                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's playlist,
                // tagged with player type 2 so the state broadcasts pass the receiver's type
                // check.
                if ((p == null) || (p.size() == 0)) {
                    // service doesn't have a playlist - pass the current one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // service already has a playlist
                    if (playlist.isSamePlaylist(p)) {
                        // assign the supplied playlist to the local field to continue
                        playlist = p;
                    } else {
                        // playlists are different
                        AudioService.PlaybackState state = p.state;
                        // A service that is preparing, playing or paused keeps its own playlist,
                        // so opening this screen never interrupts other audio; an idle service
                        // gets this playlist instead.
                        if ((state == AudioService.PlaybackState.Preparing)
                                || (state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Paused)) {
                            // keep the service playlist as it is already playing
                        } else {
                            // playlist is not playing - replace with ours
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Whether "go to current track" shows depends on the service state just
                // reconciled.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on exactly this track and item, blinking stops
                    // and the method returns, so the paused position shows steadily.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem track = playlist.getCurrentItem();
                            if ((track != null) && track.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                                return;
                            }
                        }
                    }
                }

            } else {
                // Look for a playlist from the service
                Playlist p = audioService.getPlaylist();
                // Without a playlist of its own, the activity adopts the service's, but only if it
                // was started by player type 2 and its recorded class name matches this class
                // exactly or as a fragment of it; the service's current track is then loaded.
                if ((p != null) && (p.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String classname = Podcast20838_Episode.this.getClass().getName();
                    boolean found = false;
                    if (classname.equals(p.className)) {
                        // The activity's base playlist has the same class name
                        found = true;
                    } else if (classname.contains(p.classNameFragment)) {
                        // The activity is sub-classed from the base activity, check the cache filename instead
                        found = true;
                    }
                    if (found) {
                        playlist = p;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and reference are cleared; audioServiceBinding stays as it is until
            // onStop resets it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Connects to AudioCacheService, selects the cache files and then syncs the status, saved
     * position and menu with the displayed track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when the weak reference yields null; the null check below
            // then skips all the setup.
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // switch to the audio cache
                audioCacheService.switchFile("audio_cache.dat");
                // preload the podcast cache
                audioCacheService.preloadFile("Podcast20838_cache.dat");

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Status is shown straight from the cache, without the NONE fallback used
                        // elsewhere.
                        showStatus(track.uri);

                        // The saved position is restored only when the service is not on this
                        // track of this playlist. When it is, updateSeekBar and the position
                        // broadcasts supply the live position, which the cached one would
                        // overwrite.
                        if ((audioService == null)
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || (audioService.trackIndex != trackIndex)) {
                            restoreProgress(track.uri);
                        }
                    }

                    // Download and delete items can only be decided once the cache is bound.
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
     * Created on the thread that builds the activity; used for the delayed status refresh after a
     * deletion.
     */
    private Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying()
     * is true, so pausing or stopping ends the loop. A null seekBar, set in onStop, or a lost
     * binding ends it at the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                // The bar moves only when the service is on this track of this playlist; while
                // another track plays, the loop keeps running without touching the bar.
                if (isPlaylistActive() && (audioService.trackIndex == trackIndex)) {
                    int seekTo = audioService.getPosition();
                    // Zero or a negative position is shown as "0:00" rather than formatted.
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        setTimeCurrentText(FormatUtils.formatDurationMillis(seekTo));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int toolbarColor;

    /**
     * Looks the seek bar up again on every call, because onStop nulls the field. When the service
     * is prepared on this track, the bar's range and position come from the service in
     * milliseconds. For example, a duration of 185000 and a position of 60000 give max 185000 and
     * progress 60000, and the poll loop starts if playing. Otherwise the bar shows the position
     * saved in the cache for this track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        boolean playing = isPlaylistActive() && (audioService.trackIndex == trackIndex);

        if ((audioService.isPrepared()) && playing) {

            seekBar.setMax(audioService.getDuration());
            int seekTo = audioService.getPosition();
            if (seekTo > 0) {
                seekBar.setProgress(seekTo);
                setTimeCurrentText(FormatUtils.formatDurationMillis(seekTo));
            } else {
                seekBar.setProgress(0);
                setTimeCurrentText("0:00");
            }
            int durationMillis = audioService.getDuration();
            if (durationMillis > 0) {
                setTotalTimeText(FormatUtils.formatDurationMillis(durationMillis));
            } else {
                setTotalTimeText("0:00");
            }

            // Only a playing service starts the poll loop; paused playback shows a single
            // snapshot.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Off this track, the bar shows the cache's saved position, so an episode reopened
            // later starts where it was left.
            AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if ((audioCacheService != null) && (track != null)) {
                // load from cache
                int seekTo = audioCacheService.getProgress(track.uri);
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    setTimeCurrentText(FormatUtils.formatDurationMillis(seekTo));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrentText("0:00");
                }

            } else {
                // reset progress
                seekBar.setProgress(0);
            }
        }

        // A new listener is installed on every call, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { } // ignored

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service is told to seek only when it is on this track;
                // otherwise the new position is just remembered. The cache saves it either way,
                // and the next play reads it back through getSeekPosition.
                if (fromUser && audioService != null) {
                    boolean playing = isPlaylistActive() && (audioService.trackIndex == trackIndex);
                    if (playing) {
                        audioService.seekTo(progress);
                    }

                    setTimeCurrentText(FormatUtils.formatDurationMillis(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { } // ignored
        });

        // The pause button shows only when the service is playing this very track.
        updateControls((audioService.isPlaying()) && playing);
    }

    /**
     * Null or empty names never match; otherwise the name is compared with the displayed track's
     * uri.
     */
    private boolean isCurrentFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            String audioFile = getCurrentFile();
            return filename.equals(audioFile);
        }
        return false;
    }

    /**
     * True only when the service plays this playlist and is on the displayed track.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
    }

    /**
     * Uses the playlist's own current index and does not check that the service is bound. When the
     * playlist is the service's instance, that index tracks the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Downloadable means any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. NONE,
     * CANCELLED, ERROR and STREAMING all allow a download; without a bound cache service nothing
     * does.
     */
    private boolean isDownloadable(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Drives the cancel actions: a queued download can be cancelled as well as a running one.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Narrower than isQueuedOrDownloading: a download that is only queued does not count.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * The service is working from this activity's playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Falls back to defaultState when the cache has no entry or is unbound. For example, status
     * NONE with default PLAYING gives PLAYING, while status DOWNLOADED with the same default stays
     * DOWNLOADED.
     */
    private CacheItem.CacheState resolveState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(file);
        }
        if (state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Color.WHITE is taken as a request to derive the tint from the toolbar theme's text color. If
     * the theme attribute does not resolve (id 0), controlColor keeps its previous value; any
     * other color is used as given.
     */
    private void setColor(int color) {
        if (color == Color.WHITE) {
            // derive the control color from the toolbar theme
            int colorId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                color = ThemeUtils.getToolbarTextColor(this, colorId);
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }

        // The play and pause icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color with controlColor.
        ImageView playLand = (ImageView)findViewById(R.id.play);
        if (playLand != null) {
            playLand.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseLand = (ImageView)findViewById(R.id.pause);
        if (pauseLand != null) {
            pauseLand.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelTextView = (TextView) findViewById(R.id.time_current);
        if (labelTextView != null) {
            labelTextView.setTextColor(this.controlColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.controlColor);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(this.controlColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.controlColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.controlColor);
        }
    }

    /**
     * Starting the service before binding lets playback go on after this activity unbinds in
     * onStop. An already bound service needs no new bind, so only the seek bar is refreshed.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        // safely bind to the service (if not already bound)
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Plays the displayed track in one of three ways. Local files and assets play directly. A
     * remote, non-live track plays from the cache when cached; when not cached, it streams in
     * STREAM mode or, in any other mode, is queued for download. Live streams match no branch, so
     * nothing happens for them.
     */
    private void playTrack(PlayerType playMode) {
        if (playlist == null) {
            return;
        }

        // An index the playlist rejects, such as the -1 of an unloaded screen, stops here before
        // the service is touched.
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service gets this playlist, tagged as player type 2 and marked active, before the
        // play intent is sent, so the TRACK_INDEX extra refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            if (track.isLocalFile() || track.isAsset()) {
                Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                // The start position is whatever the seek bar shows, possibly a restored or
                // dragged position. It is written back to the cache so a later visit restores it.
                int seekTo = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(track.uri, seekTo);
                }

                showStatus(CacheItem.CacheState.PLAYING);
                startAndBind(playIntent);

            } else if (!track.type.isLiveStream() && track.isRemote()) {
                if (audioCacheService != null) {
                    boolean cached = audioCacheService.isCached(track.uri);

                    if (!cached) {
                        // determine which status message to display
                        CacheItem.CacheState statusMsg;
                        // Streaming sends the same play intent as the local case, without waiting
                        // for a download.
                        if (playMode == PlayerType.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(track.uri, seekTo);

                            // The label says PLAYING if the service is already on this file and
                            // playing it from a local copy, and STREAMING otherwise.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocalFile()) {
                                statusMsg = CacheItem.CacheState.PLAYING;
                            } else {
                                statusMsg = CacheItem.CacheState.STREAMING;
                            }
                            showStatus(statusMsg);
                            startAndBind(playIntent);

                        } else if (isDownloadable(track.uri)) {
                            // automatically start download
                            String fromUri = track.uri;
                            if ((fromUri != null) && (fromUri.length() > 0)) {
                                if (NetworkPolicy.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(track.uri, getSeekPosition());
                                    // Passes true where the Download menu action passes false. A
                                    // false return means the download was not queued and is
                                    // reported with a toast.
                                    boolean downloadQueued = audioCacheService.download(fromUri, true);
                                    if (!downloadQueued) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // play cache
                        Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(track.uri, seekTo);
                        CacheItem.CacheState statusMsg;
                        // The label says STREAMING if the service is already streaming this file,
                        // and PLAYING otherwise.
                        if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming()) {
                            statusMsg = CacheItem.CacheState.STREAMING;
                        } else {
                            statusMsg = CacheItem.CacheState.PLAYING;
                        }
                        showStatus(statusMsg);
                        startAndBind(playIntent);
                    }
                } else {
                    // Remote tracks cannot be played without the cache service, even in STREAM
                    // mode, because it decides between the cached and the streamed paths.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends PAUSE only when the service is on this track of this playlist, so the pause action
     * cannot halt audio started from another screen.
     */
    private void pausePlayback() {
        // check to see if this is the track that is playing on the service - if equal then pause it
        boolean isCurrent = (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex);

        if (isCurrent) {
            // The cache is marked PAUSED before the intent goes out, so its status already says
            // PAUSED when the service answers.
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Looks the label up on first use; does nothing if the layout has no time_current view.
     */
    private void setTimeCurrentText(String message) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(message);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTimeText(String message) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(message);
        }
    }

    /**
     * Puts the bar and elapsed-time label back to zero, for a stopped or a different track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    /**
     * Does nothing until timeCurrent has been looked up, which happens on the first
     * setTimeCurrentText. The label is forced visible when blinking starts.
     */
    private void startBlinking() {
        if ((blinker != null) && (timeCurrent != null)) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blinker; the label keeps whatever visibility the last tick gave it.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Returns the bar position in milliseconds, as set by the service or by loadTrack's duration *
     * 1000 range, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * STOPPED and READY show as an empty line; every other state shows its own label from
     * getLabel.
     */
    private void showStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Free-text variant, used for byte progress, error messages, "buffering" and "deleted".
     */
    private void setStatusText(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Looks up the buttons on first use, then shows pause while playing and play otherwise, and
     * points the container's click handler at the matching action.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsLayout == null) {
            controlsLayout = findViewById(R.id.buttons);
        }

        // update the button click handling for tablet layouts
        if (controlsLayout != null) {
            controlsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The displayed track's uri is the key for every cache call and broadcast match. Without a
     * playlist or track the result is "", which the receivers' non-empty checks never accept.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                String cacheFile = track.uri;
                return cacheFile;
            }
        }
        return "";
    }

    /**
     * Only a positive saved position moves the bar; a saved 0 or a missing entry leaves it where
     * it is.
     */
    private void restoreProgress(String cacheFile) {
        if (audioCacheService != null) {
            int seekTo = audioCacheService.getProgress(cacheFile);
            if (seekTo > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekTo);
                    setTimeCurrentText(FormatUtils.formatDurationMillis(seekTo));
                }
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its last text.
     */
    private void showStatus(String cacheFile) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(cacheFile);
            showStatus(status);
        }
    }

    /**
     * Sets the download, cancel and delete items from the current cache state. Each item changes
     * only when its wanted visibility differs from its current one, and the menu is invalidated
     * only if something changed, which avoids needless menu rebuilds on every progress broadcast.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;

        // Without the cache service or a playlist nothing can be downloaded or deleted, so all
        // three items are hidden.
        if ((audioCacheService == null) || (playlist == null)) {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        } else {
            String cacheFile = getCurrentFile();
            // Cacheable means a remote track that the cache does not yet hold. Local and asset
            // tracks, or a missing track, leave it false and hide all three items.
            boolean cacheable = false;
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                if (track.isRemote() && !audioCacheService.isCached(cacheFile)) {
                    cacheable = true;
                }
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean wantVisible = cacheable && isDownloadable(cacheFile);
                if (visible != wantVisible) {
                    downloadItem.setVisible(wantVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean wantVisible = cacheable && isDownloading(cacheFile);
                if (visible != wantVisible) {
                    cancelDownloadItem.setVisible(wantVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean wantVisible = cacheable && audioCacheService.isCached(getCurrentFile());
                if (visible != wantVisible) {
                    deleteItem.setVisible(wantVisible);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Builds the layout, wires the buttons and picks the track to show: the saved index if there
     * is one, otherwise the TRACK_INDEX extra of the launching intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20838_activity_title);

        // The controls layout is inflated into the music_controls stub. If inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play, pause and the container all get click handlers or context menus, so a long press
        // on any of them opens onCreateContextMenu.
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
        if (controlsLayout == null) {
            controlsLayout = findViewById(R.id.buttons);
        }
        if (controlsLayout != null) {
            registerForContextMenu(controlsLayout);
        }

        // Looked up only while still -1, so one lookup serves this instance.
        if (podcastId == -1) {
            podcastId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast20838");
        }

        // restore the saved track index
        if (savedInstanceState != null) {
            // The saved index is restored even if no playlist is available yet; onStart loads it
            // once the playlist manager supplies one.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // For a playlist with nothing loaded, the intent's TRACK_INDEX picks the track, and the
        // playlist is refreshed from the manager before loading.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20838_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // The banner goes into contentAdLayout here and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set the initial control color
        setColor(Color.WHITE);
    }

    /**
     * audio_episode_main is the layout that contains the music_controls stub inflated in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20838_activity_title);
    }

    /**
     * Fixed category string used in the analytics events.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onDelayedAdLoad() {
        // Lets the base class run first, then loads the banner into the same contentAdLayout
        // container used in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A relaunch switches to the manager's current playlist, if any, and loads the requested
     * index. Without a TRACK_INDEX extra, the shown track stays as it was.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast20838_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "Track" and read back in onCreate; -1 is saved when nothing is loaded.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes before the default back handling runs.
        finish();
        super.onBackPressed();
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
     * Sets up everything onStop tears down: playlist and track, play mode, both bindings, the
     * three receivers and the seek bar. loadTrack runs here before the services connect, so its
     * service sync is skipped; the connection callbacks redo that work once binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        // A playlist kept from an earlier start is reused; only a missing one is fetched from the
        // manager.
        if (playlist == null) {
            playlist = Podcast20838_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known trackIndex, from this instance or restored state, takes priority over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Reread each time, so a change made in PodcastPreferences applies when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // safely bind to the service (if not already bound)
        if (!audioServiceBound && !audioServiceBinding) {
            // This only binds; the service is started later by startAndBind when something is
            // actually played.
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, with BIND_IMPORTANT raising its priority
        // while bound. When already bound, only the cache files are switched again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && (audioCacheService != null)) {
                // switch to the audio cache
                audioCacheService.switchFile("audio_cache.dat");
                // preload the podcast cache
                audioCacheService.preloadFile("Podcast20838_cache.dat");
            }
        }

        // Receivers live only between onStart and onStop. Each filter lists the actions its
        // onReceive handles and adds CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // File downloader broadcasts about progress, cancellation and errors for downloads.
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }

        // Cache service broadcasts about completed, deleted, cancelled and failed downloads and
        // status changes.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Final sync of the seek bar with whatever service is already bound; before the first
        // connection, audioService is null and this returns early.
        updateSeekBar();
    }

    /**
     * Reverses onStart: saves the cache, releases both bindings, unregisters the receivers and
     * drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save request runs while audioCacheService still holds the bound instance; the
        // unbinding below nulls it.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds even if only a bind is pending, so a connection requested in onStart is never
        // left open across onStop.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // Reset the UI
        statusText = null;
        // A null seekBar also stops progressUpdater at its next run and makes updateSeekBar look
        // the view up again after a restart.
        seekBar = null;
    }

    /**
     * Shows the track at index, but only if the playlist has an item there; otherwise trackIndex
     * and the display stay as they were. It fills the text fields, status, range and saved
     * position, refreshes the menus and then syncs with the service.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem track = playlist.getItem(index);
        if (track == null) {
            return;
        }

        this.trackIndex = index;

        String title = track.title;
        String description = track.description;
        String date = "";

        // A date that DateParser understands is shown as a relative span with minute resolution
        // and abbreviated units; an unparseable date is shown as the raw string, and an empty one
        // hides the field.
        if ((track.date != null) && track.date.length() > 0) {
            String dateStr = track.date;
            Date d = DateParser.parse(dateStr);
            Date now = new Date();
            if (d != null) {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = dateStr;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        // Turns the zero-based index into a one-based position: index 2 in a playlist of 10 gives
        // trackSize 3, passed to x_of_y with 3 and 10.
        int trackSize = (this.trackIndex != -1) ? this.trackIndex + 1 : -1;
        if ((trackSize != -1) && (playlist != null)) {
            String trackString = getString(R.string.x_of_y, trackSize, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackString);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if ((date == null) || (date.length() == 0)) {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        } else {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description text instead.
            descriptionText.setText((description != null) ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        // Status comes from the cache, and the download bar is hidden unless this track is
        // currently downloading, so a bar left by another track does not linger.
        showStatus(track.uri);

        if (getState(track.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Track durations are seconds, and the bar runs in milliseconds: a duration of 125 sets
        // max 125000 and a total label formatted from 125. A duration of 0 or less leaves the
        // range and total unchanged.
        if (track.duration > 0) {
            setTotalTimeText(FormatUtils.formatDuration(track.duration));
            if (getSeekBar() != null) {
                getSeekBar().setMax(track.duration * 1000);
            }
        }

        // Restores the cache's saved position for the new track; a playing service later
        // overwrites it with the live one.
        restoreProgress(track.uri);

        // update menu items
        updateGotoMenu();
        updateMenuItems();

        // Needed when the service is already playing as the screen loads; it does nothing while
        // the service is unbound.
        syncWithService();

        // report the track view
        Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, podcastId) +
                ")", "Show Track", track.title);
    }

    /**
     * Shows "go to current track" when the service plays this playlist and the playlist's current
     * index is not the displayed track, and rebuilds the menu only on a change.
     */
    private void updateGotoMenu() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean newVisible = (audioService != null) && (trackIndex != -1) &&
                    isPlaylistActive() && !isCurrentTrack();

            if (visible != newVisible) {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // This handles the case where the service is already playing when we load
    private void syncWithService() {
        // Applies the service's current playback state to the controls, the same way the
        // STATE_CHANGED handler does, but without its check that the service is on this track.
        if (audioService == null) {
            return;
        }
        updateControls(audioService.isPlaying()); // update the button states

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            showStatus(resolveState(getCurrentFile(), CacheItem.CacheState.PLAYING));

        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            showStatus(CacheItem.CacheState.PAUSED);

        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            showStatus(resolveState(getCurrentFile(), CacheItem.CacheState.STOPPED));

        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            // show buffering while a non-cached item prepares
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    if (track.isRemote()
                            && ((audioCacheService == null) || !audioCacheService.isCached(track.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getState(String cacheFile) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(cacheFile);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Plays with the preferred mode from onStart and records a "Play" analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playTrack(playMode);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20838");
        }
    }

    /**
     * Same test as pausePlayback: PAUSE goes out only when the service is on this track, with the
     * cache marked PAUSED first.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // check to see if this is the track that is playing on the service - if equal then pause it
            boolean isCurrentPlaying = isCurrentPlaying();

            if (isCurrentPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that updateMenuItems,
     * updateGotoMenu and onPrepareOptionsMenu toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class's three-argument variant finishes building the menu and supplies the
        // result.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    /**
     * Recomputes every item's visibility from scratch. "Go to current" needs the service on this
     * playlist with a current index other than the shown one: current 4 while showing 2 shows it;
     * current -1 or 2 hides it. The download items follow the same cacheable rule as
     * updateMenuItems, except that cancel also covers queued downloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            boolean playlistActive = (playlist != null) && (audioService != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : -1;
            boolean newVisible = playlistActive && (currentTrack != -1) && (currentTrack != trackIndex);
            gotoCurrentItem.setVisible(newVisible);
        }
        // While downloadEnabled is false, all three download items stay hidden whatever the cache
        // state.
        if (downloadEnabled) {
            if ((audioCacheService == null) || (playlist == null)) {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            } else {
                String cacheFile = getCurrentFile();
                boolean cacheable = false;
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    if (track.isRemote() && !audioCacheService.isCached(cacheFile)) {
                        cacheable = true;
                    }
                }
                if (downloadItem != null) {
                    downloadItem.setVisible(cacheable && isDownloadable(cacheFile));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(cacheFile));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(cacheable && audioCacheService.isCached(getCurrentFile()));
                }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        String cacheFile;
        // Stop is sent only when the service plays this playlist, so audio from elsewhere is not
        // stopped.
        if (itemId == R.id.stop) {
            if (isPlaylistActive()) {
                Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        } else if (itemId == R.id.rewind) {
            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current item. The bar is reset only when that item is the displayed track.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if ((audioCacheService != null) && (playlist != null)) {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null) {
                        audioCacheService.setProgress(track.uri, 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                }
            }
            return true;

        } else if (itemId == R.id.download) {
            // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it with
            // the uri and autoplay turned off.
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFile(), false);
            } else {
                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        } else if (itemId == R.id.cancel_download) {
            // Cancelling needs the bound service; without one the action does nothing.
            if (audioCacheService != null) {
                cacheFile = getCurrentFile();
                audioCacheService.cancelDownload(cacheFile);
            }
            return true;

        } else if (itemId == R.id.delete) {
            // Delete works like download: a direct call when bound, or a DELETE intent that starts
            // the cache service otherwise.
            if (audioCacheService != null) {
                String fromUri = getCurrentFile();
                audioCacheService.deleteCachedFile(fromUri);
            } else {
                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;

        } else if (itemId == R.id.goto_current_track) {
            // Loads the playlist's current track; a -1 index or a missing playlist is reported
            // with a toast.
            if (playlist != null) {
                int newTrack = playlist.getCurrentIndex();
                if (newTrack != -1) {
                    loadTrack(newTrack);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

        } else if (itemId == R.id.preferences) {
            Intent appIntent;
            // Opens PodcastPreferences; the changed play mode is picked up on the next onStart.
            appIntent = new Intent(this, com.mivorio.dev430593.app578365.PodcastPreferences.class);
            startActivity(appIntent);
            return true;

        } else if (itemId == R.id.share) {
            // Builds "title (artist, album, date) uri", dropping absent parts. For example, artist
            // "A", album "B" and a parseable date give "T (A, B, <date>) uri". Album and date
            // alone give "T (B, <date>) uri". A date that does not parse is left out, so a track
            // whose only extra is such a date yields "T () uri". Without a track at trackIndex the
            // text is a single space, and without a playlist the activity title is shared.
            String what = "";
            String whatNoTrackNo = getTitle().toString();
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    what = track.title;
                    boolean hasArtist = track.artist != null && track.artist.length() > 0;
                    boolean hasAlbum = track.album != null && track.album.length() > 0;
                    boolean hasPubdate = track.date != null && track.date.length() > 0;
                    if (hasArtist || hasAlbum || hasPubdate) {
                        what += " (";
                        if (hasArtist) {
                            what += track.artist;
                            if (hasAlbum) {
                                what += ", " + track.album;
                            }
                            if (hasPubdate) {
                                Date d = DateParser.parse(track.date);
                                if (d != null) {
                                    what += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else {
                            if (hasAlbum) {
                                what += track.album;
                                if (hasPubdate) {
                                    Date d = DateParser.parse(track.date);
                                    if (d != null) {
                                        what += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubdate) {
                                Date d = DateParser.parse(track.date);
                                if (d != null) {
                                    what += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        }
                        what += ")";
                    }
                    what += " ";
                    what += track.uri;
                }
                whatNoTrackNo = what;
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The assembled text is wrapped in the listening_to string and sent as plain text to
            // whichever app handles ACTION_SEND.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, whatNoTrackNo));
            startActivity(sendIntent);
            return true;
        }

        // We don't handle the item - pass it up the chain.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu from the track and cache state. Cached, local or asset tracks get
     * play, pause and stop; remote uncached tracks get download, cancel, stream, pause and stop as
     * their status allows. Rewind and delete are added at the end for either case. Without the
     * cache service or a playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        AudioItem track = playlist.getItem(trackIndex);
        // Non-remote tracks, missing tracks and cached files all count as not downloadable and get
        // the playback entries.
        if ((track == null) || !track.isRemote() || audioCacheService.isCached(getCurrentFile())) {
            // file is not downloadable or it is already cached
            if (audioService == null) {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

        } else {
            // file is downloadable
            if (downloadEnabled && isDownloadable(getCurrentFile())) {
                // Both download entries appear only while downloadEnabled is set and the status
                // still allows a download.
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFile());
            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused; for example NONE, QUEUED, CANCELLED and ERROR allow
            // it.
            boolean canStream = (status != CacheItem.CacheState.STREAMING)
                    && (status != CacheItem.CacheState.DOWNLOADING)
                    && (status != CacheItem.CacheState.DOWNLOADED)
                    && (status != CacheItem.CacheState.PLAYING)
                    && (status != CacheItem.CacheState.PAUSED);
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isCurrentPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only when the bar is past 0.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds the entry only if no item with that id is in the menu yet, so branches that add the
     * same id, such as pause or stop, never duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResource) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, titleResource);
        }
    }

    /**
     * Handles the numeric ids 11 to 19 assigned in onCreateContextMenu; any other id goes to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A new request code from RequestCodes.next() goes into a PendingIntent
                        // that plays this track; the cache service receives it to start playback
                        // once the download is done.
                        int requestId = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast20838.createPendingPlayIntent(this, playlist, trackIndex,
                                track.title, requestId);

                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20838");
                    }
                }
                return true;

            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Streams regardless of the preferred mode, which is how the context menu offers
            // streaming for a track the preference would download.
            case 14: // stream
                playTrack(PlayerType.STREAM);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast20838");
                return true;

            case 15: // play
                // Plays with the preferred mode, exactly like the play button, but logs under
                // getActivityTypeForAnalytics.
                playTrack(playMode);
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast20838");
                return true;

            case 16: // pause
                // pausePlayback repeats the isCurrentPlaying test, so this outer check only
                // short-circuits early.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setTimeCurrentText("0:00");
                        }
                    }
                }
                return true;

            case 19: // delete
                if (audioCacheService != null) {
                    String fromUri = getCurrentFile();
                    audioCacheService.deleteCachedFile(fromUri);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar swatch. A color other than white paints the controls and header
     * backgrounds; white leaves them alone. The controls color always goes to setColor, where
     * white means "derive it from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int controlsColor) {
        if (color != Color.WHITE) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        setColor(controlsColor);
    }
}
