/*
 * Shows one podcast episode from a playlist and drives its playback and offline download through
 * two bound services, AudioService and AudioCacheService. onStart loads the playlist, shows the
 * track, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds both services and unregisters the receivers. User actions from the play/pause
 * buttons, the seek bar, the context menu and the options menu become intents or direct service
 * calls. The services' broadcasts come back through the receivers, which update the seek bar,
 * times, status text, buttons and menu items. The shared state is trackIndex, the episode shown,
 * and playlist, which can become the very instance the audio service holds.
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

public class Podcast19741_Episode extends MivorioActivity {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static NavigationChecker appHelper = new NavigationChecker();
    /**
     * Index of this screen used to build analytics titles; -1 means not yet looked up, and
     * onCreate fills it once from the activity class name.
     */
    int analyticsCategory = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item, so the share branch of
     * onOptionsItemSelected can only run when this is true.
     */
    private boolean shareEnabled = false;
    /**
     * Blink phase for the current-time text: the blinker runnable shows the text when this is true
     * and hides it when false, then flips it, so successive ticks alternate.
     */
    private boolean statusVisible;

    /**
     * Intent actions for AudioService: START is used only to bind in onStart, while PLAY, PAUSE
     * and STOP are delivered through startService.
     */
    private static final String ACTION_AUDIO_START = "com.mivorio.dev430593.app578365.audio.action.START";
    private static final String ACTION_AUDIO_STOP = "com.mivorio.dev430593.app578365.audio.action.STOP";
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev430593.app578365.audio.action.PLAY";
    private static final String ACTION_AUDIO_PAUSE = "com.mivorio.dev430593.app578365.audio.action.PAUSE";

    /**
     * Extras of the play intent: the index into the playlist handed to the service, and the player
     * type, which this screen always sets to 2.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev430593.app578365.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app578365.extra.PLAYER_TYPE";

    /**
     * Requests to AudioCacheService sent through startService; DOWNLOAD and DELETE are the
     * fallbacks used when the cache service is not bound.
     */
    private static final String ACTION_CACHE_START = "com.mivorio.dev430593.app578365.AudioCache.action.START";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev430593.app578365.AudioCache.action.DELETE";
    /**
     * FROM_URI names the episode URI in requests and in received broadcasts; AUTOPLAY and
     * AUTOPLAY_INTENT ask for playback through the given PendingIntent after a download; SEEK_TO
     * carries the start position in milliseconds.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev430593.app578365.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev430593.app578365.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev430593.app578365.extra.SEEK_TO";

    /**
     * Broadcasts from AudioService, all added to the filter registered in onStart and dispatched
     * by AudioServiceReceiver.
     */
    private static final String ACTION_AUDIO_STATE_CHANGED = "com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED";
    private static final String ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_AUDIO_POSITION_CHANGED = "com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED";
    private static final String ACTION_AUDIO_TRACK_CHANGED = "com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.mivorio.dev430593.app578365.broadcast.ERROR";

    /**
     * URI of the file a position or cache-status broadcast refers to; receivers compare it with
     * getCurrentFile so only the shown episode reacts.
     */
    private static final String EXTRA_FILE = "com.mivorio.dev430593.app578365.extra.FILE";

    /**
     * Extras of the state broadcast: the PlaybackState constant name, the parcelable item being
     * played, and the playback position in milliseconds.
     */
    private static final String EXTRA_STATE = "com.mivorio.dev430593.app578365.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev430593.app578365.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev430593.app578365.extra.SEEK_POSITION";

    /**
     * Broadcasts from AudioCacheService, handled by AudioCacheServiceReceiver; each carries the
     * episode URI in FROM_URI except STATUS_CHANGE, which uses EXTRA_FILE.
     */
    private static final String ACTION_CACHE_DOWNLOADED = "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_CACHE_CANCELLED = "com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_CACHE_DELETED = "com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED";
    private static final String ACTION_CACHE_ERROR = "com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR";
    private static final String ACTION_CACHE_ALREADY_IN_CACHE = "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_CACHE_DOWNLOADING = "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_CACHE_STATUS_CHANGE = "com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * STATUS holds a CacheState constant name that is parsed with valueOf; ERROR_MESSAGE is
     * optional text shown in place of the generic error label.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE";

    /**
     * Broadcasts from the file downloader; FileDownloaderReceiver acts on PROGRESS, CANCELLED and
     * ERROR for the shown episode, and completion is reported to this screen by the cache
     * broadcasts.
     */
    private static final String ACTION_DOWNLOAD_DOWNLOADED = "com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOAD_CANCELLED = "com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_DOWNLOAD_ERROR = "com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR";
    private static final String ACTION_DOWNLOAD_PROGRESS = "com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS";

    /**
     * Byte counts carried as longs by the PROGRESS broadcast; a total of zero or less is treated
     * as an unknown size.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev430593.app578365.extra.TOTAL_BYTES";

    private static final String ACTION_CACHE_LOADED = "com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.extra.FILENAME";


    /**
     * The episode list on screen; when the audio service holds an equal playlist, this field is
     * replaced by the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    /*
     * The track that this activity is currently showing.
     */
    private int trackIndex = -1;

    /**
     * Decides what plain Play does with a remote episode that is not cached: STREAM plays it from
     * the network, any other value starts a download. onStart overwrites it with the user's
     * default each time.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Main-thread handler used to restore the status text a few seconds after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Background colour taken from the toolbar swatch and applied to the controls header and the
     * episode header.
     */
    private int toolbarSwatchColor;
    /**
     * Colour applied to the play and pause icons and the header texts; applyToolbarTint replaces
     * it either with a given colour or with the theme's toolbar text colour.
     */
    private int toolbarTintColor = 0xDFFFFFFF;

    /**
     * Obtained in onCreate; receivers are registered on it in onStart and removed in onStop, so
     * broadcasts only reach this screen while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Views are looked up lazily and cached here; statusText and seekBar are cleared in onStop so
     * they are looked up again after a restart.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Kept as single instances so updatePlayPauseButtons can switch the buttons area between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Both come from a WeakBinder and are null whenever not bound, so every use in this class
     * checks for null first or is guarded by a helper that does.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Bound flips true when the connection arrives; BindRequested flips true as soon as
     * bindService is called, so onStart never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    /**
     * Options-menu items captured in onCreateOptionsMenu; they stay null until the menu exists,
     * which is why every visibility update checks them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Non-null only between registration in onStart and removal in onStop; the null checks in
     * onStart make each receiver register once per start.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Receives the AudioService binding and reconciles the service's playlist with this screen's,
     * so the service plays what the screen shows without interrupting playback of another list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service weakly; if the reference is already empty the method
            // returns early and the screen stays unbound.
            WeakBinder binder = (WeakBinder) service;
            audioService = (AudioService) binder.reference.get();
            if (audioService == null) return;
            serviceBound = true;
            // Runs before reconciliation, so it reflects whichever playlists both sides hold at
            // connect time; later broadcasts and showTrack refresh it again.
            refreshSeekBar();
            if (playlist != null) {

                /*
                    * Make sure the service is playing this item. If this activity was
                    * re-created, but the service wasn't, then they may be out-of-sync.
                    */
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours, tagged with player type
                // 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Equal playlists: adopt the service's instance so its current index and
                    // playback state are read directly from then on.
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                        && servicePlaylist.state != AudioService.PlaybackState.Playing
                        && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuild the options menu, since goto-track and download visibility depend on the
                // binding and the playlist just settled.
                supportInvalidateOptionsMenu();

                // When the service is paused on the very item shown here, stop blinking so the
                // current time stays steady.
                if (audioService != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                stopStatusBlink();
                            }
                        }
                    }
                }
            }
            else {
                // No playlist yet: adopt the service's playlist only if it has items, uses player
                // type 2 and was started from this activity class, matched by full class name or
                // by the stored name fragment.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {

                    /*
                        * The service already holds a playlist. If it was started from this
                        * activity, take it over and show its current track.
                        */
                    String activityClassName = Podcast19741_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.className)
                            || activityClassName.contains(servicePlaylist.classNameFragment)) {

                        playlist = servicePlaylist;
                        // showTrack sets trackIndex to the service's current index and redraws
                        // every field on the screen.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called only if the service process is lost; a normal unbind in onStop clears the same
        // fields itself.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the AudioCacheService binding, selects the shared cache file, preloads this
     * podcast's file, then refreshes the status, saved position and menu for the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            // Set even when the weak reference is empty, so onStop still unbinds this connection.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast19741_cache.dat");
                if (playlist != null) {
                    // If the audio service is already on this exact track of the same playlist,
                    // its live position is shown instead of overwriting it with the saved one.
                    boolean serviceSameFile = false;
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusForFile(item.uri);

                        if (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex) {
                            serviceSameFile = true;
                        }

                        if (!serviceSameFile) {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    // Menu visibility depends on cache status, which could not be known before
                    // this connection.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Lazy lookup of the seek bar; callers then use the seekBar field directly, so they must call
     * this method first.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Takes the cache service's status for uri and falls back to defaultState when that status is
     * NONE or no service is bound; e.g. STREAMING stays STREAMING, while NONE with a PLAYING
     * default gives PLAYING.
     */
    private CacheState resolveCacheStatus(String uri, CacheState defaultState) {
        CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheState.NONE;
        return (status != CacheState.NONE) ? status : defaultState;
    }

    private void applyToolbarTint(int tintColor) {
        // 0xFFFFFFFF is the same int as -1, which onCreate passes; it means use the toolbar
        // theme's text colour, and when the theme attribute resolves to 0 the previous tint is
        // kept.
        if (tintColor == 0xFFFFFFFF) {
            final int attr = R.attr.toolbar_theme;
            int theme = ThemeUtils.resolveAttribute(this, attr);
            if (theme != 0) {
                tintColor = ThemeUtils.getToolbarTextColor(this, theme);
                toolbarTintColor = tintColor;
            }
        }
        else {
            toolbarTintColor = tintColor;
        }
        // Each view is optional in the layout, so only those that are found get tinted.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView now = (TextView) findViewById(R.id.time_current);
        if (now != null) {
            now.setTextColor(toolbarTintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(toolbarTintColor);
        }
        TextView max = (TextView) findViewById(R.id.time_total);
        if (max != null) {
            max.setTextColor(toolbarTintColor);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(toolbarTintColor);
        }
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(toolbarTintColor);
        }
    }

    /**
     * startService keeps the service alive beyond the binding; binding happens only once, and if
     * already bound the seek bar is refreshed straight from the service.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        else {
            refreshSeekBar();
        }
    }

    /**
     * Adds the entry only when no item with this id exists yet, so a rebuild never duplicates
     * entries.
     */
    static private void addMenuItem(ContextMenu menu, int id, int stringId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            item = menu.add(Menu.NONE, id, Menu.NONE, stringId);
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows its own label.
     */
    private void setStatusFromCache(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Plays the shown track: local files and assets play directly, remote items that are not live
     * streams play from the cache if cached, stream when type is STREAM, or else start a download
     * when one is allowed.
     */
    private void playWithMode(PlayerType type) {
        if (playlist != null
                && playlist.isValidIndex(trackIndex)) {

            // Handing the playlist over first makes EXTRA_TRACK_INDEX in the play intent refer to
            // this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile()
                        || item.isAsset()) {
                    /*
                         * Local or already buffered, so play it directly.
                         */
                    Intent intent = new Intent(ACTION_AUDIO_PLAY, null,
                            getApplicationContext(), AudioService.class);
                    // The seek position is in milliseconds, matching the seek bar scale. It is
                    // also saved to the cache when the cache service is bound, so the position
                    // survives even if the audio service is not yet bound.
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra(EXTRA_SEEK_TO, seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    // Shows PLAYING at once, before the service confirms through a state
                    // broadcast.
                    setStatusFromCache(CacheState.PLAYING);
                    startAndBindAudio(intent);
                }
                else if (!item.type.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
                            /*
                                * File has been downloaded and is in the cache, so play locally
                                */
                            Intent intent = new Intent(ACTION_AUDIO_PLAY, null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra(EXTRA_SEEK_TO, seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);
                            // If the service is already streaming this same URI, keep the status
                            // at STREAMING even though the file is now cached.
                            boolean isServiceStreaming =
                                    audioService != null
                                            && isCurrentFile(audioService.getCurrentItem().uri)
                                            && audioService.isStreaming();
                            CacheState streamStatus = isServiceStreaming ? CacheState.STREAMING : CacheState.PLAYING;
                            setStatusFromCache(streamStatus);
                            startAndBindAudio(intent);
                        }
                        else if (type == PlayerType.STREAM) {
                            /*
                                * Not in the cache, so stream instead.
                                */
                            Intent intent = new Intent(ACTION_AUDIO_PLAY, null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra(EXTRA_SEEK_TO, seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);
                            // Mirror case: if the service is already playing this URI from a local
                            // file, show PLAYING rather than STREAMING.
                            boolean isServicePlayingFromCache =
                                    audioService != null
                                            && isCurrentFile(audioService.getCurrentItem().uri)
                                            && audioService.isPlayingLocalFile();
                            CacheState streamStatus = isServicePlayingFromCache ? CacheState.PLAYING : CacheState.STREAMING;
                            setStatusFromCache(streamStatus);
                            startAndBindAudio(intent);
                        }
                        else if (canDownload(item.uri)) {
                            String audioURL = item.uri;
                            if (audioURL != null && audioURL.length() > 0) {
                                /*
                                    * Got an audio URL. Download it.
                                    */
                                if (NetworkPolicy.isAvailable()) {
                                    // The position is saved before the download so later playback
                                    // can resume from where the seek bar stands.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());

                                    // A false result means the download could not be started,
                                    // reported with a long toast.
                                    if (!audioCacheService.download(audioURL, true)) {
                                        Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                                else {
                                    // When NetworkPolicy reports unavailable, this toast is shown
                                    // and no download is attempted.
                                    Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }
                    else {
                        /*
                            * No cache service, can't download
                            */
                        Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                        // Without a bound cache service the item cannot be checked, streamed or
                        // downloaded, so only this toast appears.
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Click handler for the play button and, while not playing, for the whole buttons area.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            /*
                * Launch the service and tell it to play this track in the background.
                */
            playWithMode(playerType);
            // The returned title is not used; the analytics event that follows has fixed texts.
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19741");
        }
    }

    /**
     * Exactly one of play and pause is visible, and the buttons area takes the matching listener,
     * so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * A download is allowed only with the cache service bound and a status other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING; NONE, STREAMING or PAUSED all allow it.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(uri);
        return status != CacheState.QUEUED
                && status !=  CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING;
    }

    /**
     * Shows the track at the specified index. This refreshes all of the UI elements on the
     * screen. It does NOT start playing the track.  Use this for changing the track to display
     * another item.
     */
    private void showTrack(int index) {
        // If the playlist has no item at index, nothing changes, trackIndex included.
        if (playlist != null) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                // A parsed date is shown relative to now at minute resolution with abbreviations,
                // such as a few minutes or days ago; a date that fails to parse is shown as the
                // raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date publishDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (publishDate != null) {
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = relativeDate.toString();
                    }
                    else {
                        date = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                String sTotalEpisodes = null;
                TextView trackView = (TextView) findViewById(R.id.track_text);
                // Shows a 1-based position: index 2 in a playlist of 10 items passes 3 and 10 to
                // the x_of_y string.
                if (trackIndex != -1
                        && playlist != null) {
                    int totalEpisodes = playlist.size();
                    sTotalEpisodes = getString(R.string.x_of_y, trackIndex + 1, totalEpisodes);
                    if (trackView != null) {
                        trackView.setText(sTotalEpisodes);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description is replaced with the placeholder text, while an empty one
                    // is shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionView.setText(description);
                }

                String artist = "";
                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = (View) findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // With an empty artist the heading, divider line and text are all hidden together.
                if (artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Status text first follows the cache, then updateFromService below may override
                // it with the live state.
                updateStatusForFile(item.uri);

                // The download progress bar stays only while this episode is downloading.
                CacheState status = getCacheStatus(item.uri);
                if (status != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration here is in seconds and the seek bar works in milliseconds, so 1800
                // seconds gives a max of 1800000; a duration of 0 leaves the max and total time
                // unchanged.
                if (item.duration > 0) {
                    String sDuration = FormatUtils.formatDuration(item.duration);
                    setTotalTime(sDuration);

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Comes after setMax because a seek bar clamps progress to its max, so a saved
                // position past an old max would be cut short.
                restoreSeekProgress(item.uri);

                updateGotoTrackVisibility();
                updateMenuItems();

                // Runs last, so the live service state overrides the cached status and position
                // set above.
                updateFromService();

                getActivityTitleForAnalytics();
                // The category title comes from analyticsCategory and the label is the episode
                // title.
                Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(Podcast19741_Episode.this, analyticsCategory) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the bound service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        return audioCacheService == null ? false : audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index with the shown one; after adoption that index is the
     * service's.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    } 

    /**
     * Used for cancel-download visibility, so a download waiting in the queue can also be
     * cancelled.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentFile(String uri) {
        // getCurrentFile gives an empty string when nothing is shown, so a null or empty uri
        // returns false rather than matching that case.
        if (uri != null && uri.length() > 0) {
            return uri.equals(getCurrentFile());
        }
        return false;
    }

    private CacheState getCacheStatus(String uri) {
        return (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheState.NONE;
    }

    /**
     * Pauses only when the service is on this track; otherwise nothing happens. The cache status
     * is set to PAUSED before the pause intent goes out.
     */
    private void pausePlayback() {
        boolean isServiceUsingThisItem = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
        if (isServiceUsingThisItem) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent(ACTION_AUDIO_PAUSE, null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        String fileName = "";
        AudioItem item = null;
        if (playlist != null) {
            item = playlist.getItem(trackIndex);
            if (item != null) {
                fileName = item.uri;
            }
        }
        return fileName;
    }

    /**
     * Without a bound cache service the status text is left unchanged.
     */
    private void updateStatusForFile(String audioURL) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(audioURL);
            setStatusFromCache(cacheState);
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
     * Only a positive saved position is applied; 0 leaves the seek bar and time text as they are.
     */
    private void restoreSeekProgress(String audioURL) {
        if (audioCacheService != null) {
            int seekProgress = audioCacheService.getProgress(audioURL);
            if (seekProgress > 0
                    && getSeekBar() != null) {
                seekBar.setProgress(seekProgress);
                String now = FormatUtils.formatDurationMillis(seekProgress);
                setCurrentTime(now);
            }
        }
    }

    /**
     * Goto-track is visible when the service is bound, a track is shown, the playlist is the
     * service's and its current track differs; the menu is invalidated only when visibility flips.
     */
    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (currentVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(final String duration) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(duration);
        }
    }

    /**
     * Without the cache service or a playlist, all three download items are hidden; invalidation
     * happens only when some visibility actually changed.
     */
    private void updateMenuItems() {
        boolean needToInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            boolean cacheable = false;
            AudioItem item = playlist.getItem(trackIndex);
            // Cacheable means a remote item not yet in the cache; e.g. remote, uncached, status
            // NONE gives download visible and cancel hidden.
            if (item != null && item.isRemote() && !audioCacheService.isCached(uri)) {
                cacheable = true;
            }
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean newVisibility = cacheable && canDownload(uri);
                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    needToInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, this checks only DOWNLOADING, so a queued file does
                // not show cancel until its download starts.
                boolean newVisibility = cacheable && isDownloading(uri);
                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    needToInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                boolean newVisibility = cacheable && audioCacheService.isCached(getCurrentFile());
                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    needToInvalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needToInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needToInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needToInvalidate = true;
            }
        }

        if (needToInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(final String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Syncs buttons, blinking and status with the service's current state using the same mapping
     * as the state broadcast; without a bound service nothing changes.
     */
    private void updateFromService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                // The time blinks while playing, stopped or preparing and stays steady while
                // paused.
                startStatusBlink();
                CacheState streamStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
                setStatusFromCache(streamStatus);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                setStatusFromCache(CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startStatusBlink();
                CacheState streamStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
                setStatusFromCache(streamStatus);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering is shown only for a remote item that is not cached; with no cache
                    // service the item counts as uncached.
                    if (item != null
                            && item.isRemote()
                            && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if it was cleared, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /*
     * Updates the seek bar and the current time once a second while this track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's queue and reposts itself every 1000 ms only while the service
        // plays, so a pause gives one last update and then the chain stops.
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isPlayingThisFile = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex;
                    // Only the shown track moves the bar; while another track plays, the chain
                    // keeps running without touching it.
                    if (isPlayingThisFile) {
                        int current = audioService.getPosition();
                        // A position of 0 or less displays as 0:00.
                        if (current > 0) {
                            seekBar.setProgress(current);
                            setCurrentTime(FormatUtils.formatDurationMillis(current));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Always looks the seek bar up again. If the service is prepared on this track, its duration
     * and position are used; otherwise the position saved in the cache is shown.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingThisFile = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isPlayingThisFile) {
                // Service duration is in milliseconds, the same unit as the progress values.
                seekBar.setMax(audioService.getDuration());

                int current = audioService.getPosition();
                String sCurrent;
                if (current > 0) {
                    seekBar.setProgress(current);
                    sCurrent = FormatUtils.formatDurationMillis(current);
                }
                else {
                    seekBar.setProgress(0);
                    sCurrent = "0:00";
                }
                setCurrentTime(sCurrent);

                int duration = audioService.getDuration();
                String sDuration = duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00";
                setTotalTime(sDuration);

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress updates.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int seekProgress = audioCacheService.getProgress(item.uri);
                    String sCurrent;
                    if (seekProgress > 0) {
                        seekBar.setProgress(seekProgress);
                        sCurrent = FormatUtils.formatDurationMillis(seekProgress);
                    } else {
                        seekBar.setProgress(0);
                        sCurrent = "0:00";
                    }
                    setCurrentTime(sCurrent);
                } else {
                    // Without a cache service or item the bar resets but the time text keeps its
                    // old value.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every refresh; only drags by the user act on it.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlayingThisFile = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (isPlayingThisFile) {
                            // A drag seeks the service only when it is on this track.
                            audioService.seekTo(progress);
                        }

                        /*
                                * Always update the time, even if another item is playing or if the service
                                * is stopped. In the case of the service being stopped or another item playing,
                                * then it changes where the current item will resume from. This allows
                                * choosing a different start point without having to actually play the current
                                * item.
                                */
                        String now = FormatUtils.formatDurationMillis(progress);
                        setCurrentTime(now);

                        if (audioCacheService != null) {
                            // The drag is saved as the shown file's resume point, even while a
                            // different track plays.
                            audioCacheService.setProgress(getCurrentFile(), progress);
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

            // Pause shows only while the service plays this very file; any other track leaves play
            // visible.
            boolean isPlaying = audioService.isPlaying() && isPlayingThisFile;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Toggles the visibility of the current time text so that it blinks.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                int newVisibility = statusVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentText.setVisibility(newVisibility);
                statusVisible = !statusVisible;
            }
        }
    });

    private void stopStatusBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Needs the current-time view already looked up; the text is made visible right after the
     * blinker starts.
     */
    private void startStatusBlink() {
        if (blinker != null
                && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the localized title of this podcast screen.
        return getString(R.string.Podcast19741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Handles downloader broadcasts for the shown episode only; each branch ends by refreshing the
     * menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_DOWNLOAD_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        // Known size: e.g. 5 MB of 20 MB shows the byte message and a bar at
                        // progress 5 MB of max 20 MB; at 20 of 20 the bar is hidden.
                        if (totalBytes > 0) {
                            String message = FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);

                            int progressInt = FormatUtils.toIntChecked(progressBytes);
                            int totalInt = FormatUtils.toIntChecked(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalInt);
                                downloadProgress.setProgress(progressInt);
                                boolean isInProgress = progressInt < totalInt;
                                downloadProgress.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            // Unknown total size shows only the bytes received and leaves the bar
                            // as it is.
                            String message = FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }

                        updateMenuItems();
                    }
                }
            }
            else if (ACTION_DOWNLOAD_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    setStatusFromCache(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if (ACTION_DOWNLOAD_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A specific error message takes precedence over the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusFromCache(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache broadcasts, nearly all filtered to the shown episode, and keeps status text
     * and menu items in step with the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_CACHE_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // Only menu visibility changes when a download begins.
                    updateMenuItems();
                }
            }
            else if (ACTION_CACHE_DOWNLOADED.equals(action)
                    || ACTION_CACHE_ALREADY_IN_CACHE.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusFromCache(CacheState.DOWNLOADED);

                    /*
                         * Store the downloaded status, with the current position if there is one.
                         */
                    if (audioCacheService != null && playlist != null) {
                        // -1 remains only when no audio service is on this track. In that case only the
                        // DOWNLOADED status is stored, and the saved position is not overwritten.
                        int seekProgress = -1;
                        // If the service is on this track, its live position is stored with the
                        // DOWNLOADED status.
                        if (isPlayingCurrentTrack()) {
                            seekProgress = audioService.getPosition();
                        }
                        if (seekProgress != -1) {
                            audioCacheService.setStatusProgress(fromUri, seekProgress, CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if (ACTION_CACHE_DELETED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    // Shows a deleted message now, then after 4500 ms restores the status from the
                    // service state or the cache and refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    Handler handler = Podcast19741_Episode.this.handler;
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromCache(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusFromCache(CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        CacheState status = audioCacheService.getStatus(getCurrentFile());
                                        setStatusFromCache(status);
                                    }
                                }
                                else if (audioCacheService != null) {
                                    CacheState status = audioCacheService.getStatus(getCurrentFile());
                                    setStatusFromCache(status);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast toast = Toast.makeText(Podcast19741_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (ACTION_CACHE_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    setStatusFromCache(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if (ACTION_CACHE_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusFromCache(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if (ACTION_CACHE_STATUS_CHANGE.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FILE);
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentFile())) {
                    String sStatus = intent.getStringExtra(EXTRA_STATUS);
                    if (sStatus != null) {
                        // valueOf throws if the string is not a CacheState constant name.
                        CacheState status = CacheState.valueOf(sStatus);
                        setStatusFromCache(status);
                        updateMenuItems();
                    }
                }
            }
            else if (ACTION_CACHE_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    // Refreshes the menu when either of the two cache files this screen selects
                    // has loaded.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast19741_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts: state, track changes, position updates and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                String sState = intent.getStringExtra(EXTRA_STATE);
                int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioItem item = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
                // Acts only on player type 2 broadcasts whose item is the playlist's current item,
                // and only while that current index is the one shown.
                if (playerType == 2
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws if the state name is not a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startStatusBlink();
                        CacheState streamStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
                        setStatusFromCache(streamStatus);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        setStatusFromCache(CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();

                        startStatusBlink();
                        CacheState streamStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
                        setStatusFromCache(streamStatus);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        if (playlist != null) {
                            AudioItem currentTrackItem = playlist.getItem(trackIndex);
                            if (currentTrackItem != null
                                    && currentTrackItem.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isCached(currentTrackItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // A playing state also rechecks whether the goto-track item should show.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(sState);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackVisibility();
                    }
                }
                else {
                    // Any other state change, such as a different item starting, shows this track
                    // as idle: 0:00, the play button and a blinking time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                }
            }
            else if (ACTION_AUDIO_TRACK_CHANGED.equals(action)) {
                // Follows the service to its new track only while it plays this playlist.
                int audioTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (audioTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(audioTrackIndex);
                }
            }
            else if (ACTION_AUDIO_POSITION_CHANGED.equals(action)) {

                String audioURI = intent.getStringExtra(EXTRA_FILE);
                // Position updates for the shown file move the seek bar and are saved as its
                // resume point.
                if (isCurrentFile(audioURI)) {
                    int seekPosition
                            = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioURI, seekPosition);
                    }
                }
            }
            else if (ACTION_AUDIO_ERROR.equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusFromCache(CacheState.ERROR);
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return appHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gates the download items in onPrepareOptionsMenu and the download entries in the context
     * menu; while false they are hidden or left out.
     */
    private static boolean downloadEnabled;

    /**
     * Recomputes every item's visibility each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean inQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Goto shows only when the service holds this playlist and its current track is
                // set and differs from the shown one.
                boolean visible = inQueue && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoTrackItem.setVisible(visible);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            boolean cacheable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(uri)) {
                cacheable = true;
            }
            if (downloadItem != null) {
                boolean visible = cacheable && canDownload(uri);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                boolean visible = cacheable && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = cacheable && audioCacheService.isCached(getCurrentFile());
                deleteItem.setVisible(visible);
            }
        }
        else {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19741_activity_title);
        // Inflates the episode controls into the stub; NO_ID lets the inflated view keep its own
        // layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Context menus are registered on the play, pause and buttons views, so a long press opens
        // the audio actions menu.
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

        if (analyticsCategory == -1) {
            analyticsCategory = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19741");
        }

        if (savedInstanceState != null) {
            // The saved index is kept in trackIndex, and onStart shows it once the playlist is
            // loaded.
            trackIndex = savedInstanceState.getInt("Track");

            // Restore the state
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            // Get the Intent that started this activity and extract the track index
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast19741_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        // Loads a banner into the ad container.
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ll);

        /**
         * Telling the system which stream you want to use for volume control.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 is 0xFFFFFFFF, which makes applyToolbarTint use the theme's toolbar text colour.
        applyToolbarTint(-1);

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch of -1 leaves the backgrounds unchanged, but the text tint is still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout header = (LinearLayout) this.findViewById(R.id.music_controls);
            if (header != null) {
                header.setBackgroundColor(this.toolbarSwatchColor);
            }

            header = (LinearLayout) this.findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarTint(swatchTextColor);
    }

    // Set up the host activity's layout resource
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Loads the playlist and shows the track, reads the play mode, binds both services, registers
     * receivers and finally refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast19741_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A kept index from saved state or an earlier start wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                // Get the Intent that started this activity and extract the track index
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        // Read on each start so a changed preference applies after returning from the settings
        // screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here; it is started on play through startAndBindAudio.
        if (!serviceBound
                && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);

        }
        // The cache service is both started and bound; BIND_IMPORTANT raises its priority while
        // bound.
        if (!cacheServiceBound
                && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent(ACTION_CACHE_START, null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // Switch to this file, if necessary
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19741_cache.dat");
        }

        // Registered once per start and removed in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);
            audioFilter.addAction(ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(ACTION_AUDIO_POSITION_CHANGED);
            audioFilter.addAction(ACTION_AUDIO_TRACK_CHANGED);
            audioFilter.addAction(ACTION_AUDIO_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            AudioServiceReceiver audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
                audioServiceReceiver = audioReceiver;
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloadDone = new IntentFilter(ACTION_DOWNLOAD_DOWNLOADED);
            downloadDone.addAction(ACTION_DOWNLOAD_PROGRESS);
            downloadDone.addAction(ACTION_DOWNLOAD_CANCELLED);
            downloadDone.addAction(ACTION_DOWNLOAD_ERROR);
            downloadDone.addCategory(Intent.CATEGORY_DEFAULT);
            FileDownloaderReceiver downloadDoneReceiver = new FileDownloaderReceiver();
            if (downloadDoneReceiver != null) {
                localBroadcastManager.registerReceiver(downloadDoneReceiver, downloadDone);
                fileDownloaderReceiver = downloadDoneReceiver;
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(ACTION_CACHE_DOWNLOADED);
            cacheFilter.addAction(ACTION_CACHE_STATUS_CHANGE);
            cacheFilter.addAction(ACTION_CACHE_ALREADY_IN_CACHE);
            cacheFilter.addAction(ACTION_CACHE_DELETED);
            cacheFilter.addAction(ACTION_CACHE_CANCELLED);
            cacheFilter.addAction(ACTION_CACHE_ERROR);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
                audioCacheServiceReceiver = cacheReceiver;
            }
        }

        // Before the services connect this only looks up the seek bar; the connection callbacks
        // refresh it again.
        refreshSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache before the reference is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinds when a bind was requested even if it never connected, and clears the reference.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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

        // Cleared so they are looked up again on the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * Reloads the banner into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the content ad layout.
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ll);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replaces the stored intent so later reads of TRACK_INDEX see this one.
            setIntent(intent);

            Playlist pl = Podcast19741_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                // Keeps the current playlist when the manager returns none.
                playlist = pl;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX leaves the shown track unchanged.
            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu with ids 11 download and play, 12 download, 13 cancel, 14 stream,
     * 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist only the header title is set.
        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Remote and not yet cached: offer download, cancel and stream, plus pause and stop when
        // the service is on this track.
        if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String uri = getCurrentFile();
            // Streaming is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED,
            // PLAYING or PAUSED.
            boolean canStream = false;
            if (audioCacheService != null) {
                CacheState status = audioCacheService.getStatus(uri);
                canStream = status != CacheState.STREAMING
                        && status !=  CacheState.DOWNLOADING
                        && status != CacheState.DOWNLOADED
                        && status != CacheState.PLAYING
                    && status != CacheState.PAUSED;
            }
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // Local or cached item: play is offered unless the service is already playing this
            // track.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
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
        // Rewind is offered whenever the seek bar shows a position past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the shown file is in the cache.
        if (audioCacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayerType mode;
        // Items 14, 15, and 11 when its item exists break out to log a play event; the rest return
        // true directly, and unknown ids go to the superclass.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing an earlier one.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast19741.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // Direct call when bound; otherwise the same request goes to the cache
                            // service as an intent.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                        }
                        else {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                    intent.putExtra(EXTRA_AUTOPLAY, false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Always streams, whatever the preferred play mode.
                mode = PlayerType.STREAM;
                playWithMode(mode);
                break;
            case 15:
                // Uses the preferred mode, which may download instead of stream.
                mode = playerType;
                playWithMode(mode);
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent(ACTION_AUDIO_STOP, null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // Rewinds the service and clears the saved position of the playlist's current
                    // item; the seek bar is reset only if that item is the shown one.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast19741");
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track" and read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /** Add menu items to the app bar */
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Items are captured so later visibility updates can change them without searching the
        // menu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The superclass overload receives the inflater and a flag of true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String status;
        Intent intent;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    // Jumps the screen to the playlist's current track; -1 means none and is
                    // reported with a toast.
                    showTrack(currentTrackIndex);
                } else {
                    status = getString(R.string.no_current_track);
                    Toast toast = Toast.makeText(this, status, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                status = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, status, Toast.LENGTH_LONG);
                toast.show();
            }
            return true;
        }
        else if (id == R.id.rewind) {
            // Same rewind as the context menu's rewind entry.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;
        }
        else if (id == R.id.download) {
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFile(), false);
            }
            else {
                intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                intent.putExtra(EXTRA_AUTOPLAY, false);
                startService(intent);
            }
            return true;
        }
        else if (id == R.id.cancel_download) {
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;
        }
        else if (id == R.id.delete) {
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentFile());
            }
            else {
                intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                startService(intent);
            }
            return true;
        }
        else if (id == R.id.share) {
            String playingString = "";
            String shareText = getTitle().toString();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String title = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String sDate = audioItem.date;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = sDate != null && sDate.length() > 0;

                    if (hasArtist || hasAlbum || hasDate) {
                        title += " (";
                        if (hasArtist) {
                            title += artist;
                            if (hasAlbum) {
                                title += ", " + album;
                            }
                            if (hasDate) {
                                Date date = DateParser.parse(sDate);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                Date date = DateParser.parse(sDate);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(sDate);
                            if (date != null) {
                                title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        title += ")";
                    }
                    playingString = title + " ";
                    playingString += audioItem.uri;
                }
                // With a playlist the built text replaces the activity title used by default.
                shareText = playingString;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The text is wrapped in the listening_to string and sent as plain text.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            startActivity(intent);
            return true;
        }
        else if (id == R.id.stop) {
            // Stop is sent only while the service holds this playlist.
            if (isPlaylistActive()) {
                intent = new Intent(ACTION_AUDIO_STOP, null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        }
        else if (id == R.id.preferences) {
            // Opens the podcast preferences screen, whose default play mode is read again in
            // onStart.
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
