/*
 * Shows one episode of a podcast playlist as a detail screen and drives its playback, download,
 * cache and share actions. onStart loads the playlist and the shown track, binds to AudioService
 * and AudioCacheService, and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them again. showTrack fills the views for trackIndex. startAudio either
 * plays a local or cached file, streams, or asks the cache service to download, depending on the
 * track and the play mode. The receivers and a one-second progressUpdater keep status text, seek
 * bar, play/pause buttons and menu visibility in step with the two services. Nearly every method
 * reads the shared fields playlist, trackIndex, audioService and audioCacheService, and the
 * service fields are null whenever the matching service is not bound.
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

/**
 * Shows a single podcast episode with its playback, download and share controls.
 */
public class Podcast19614_Episode extends MivorioActivity {

    /**
     * Filled in onCreateOptionsMenu and null before the menu exists, so every later visibility
     * update checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views found lazily on first use and then kept. onStop clears statusText and seekBar, so
     * those two are looked up again after the next start.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Private and static, so one value is shared by every instance. It gates the download entries
     * in both the options menu and the context menu.
     */
    private static boolean downloadAllowed;

    /**
     * -1 means not looked up yet; onCreate resolves it once, and showTrack uses it to build the
     * analytics category title.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack
     * changes it while running, and only for an index that has an item; it is saved under "Track"
     * across recreation.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and the Play context entry. onStart replaces it with the stored
     * preference. STREAM plays an uncached remote track at once; any other value makes startAudio
     * download it instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int toolbarColor;
    /**
     * Colour given to the play/pause icons and the time, status, track and date texts by
     * applyToolbarColor. The initial value stays in effect until a theme colour or a toolbar
     * swatch replaces it.
     */
    private int tintColor = -536870913;

    private static NavigationChecker navHelper = new NavigationChecker();

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * serviceBound turns true once audioServiceConnection gets a live service. serviceBinding
     * turns true as soon as bindService is called and stays true until onStop. Together they stop
     * onStart from binding twice and tell onStop whether there is a binding to release.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean timeHidden;
    /**
     * Same role as serviceBound and serviceBinding, but for the cache service. cacheConnected is
     * set even when the weak reference turned out empty.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    /**
     * Taken from the WeakBinder on connect and set to null on disconnect or in onStop, so every
     * use in this class is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Episode list being browsed. It comes from Podcast19614_PlaylistManager or is adopted from
     * the audio service. isSamePlaylist against the service's list decides whether this screen
     * controls the current playback.
     */
    private Playlist playlist;

    /**
     * Bound to the looper of the thread that constructs the activity; used for the delayed status
     * refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19614_activity_title);
    }

    /**
     * Receives the audio service once bound and reconciles this screen's playlist with whatever
     * the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder carries only a weak reference. If that reference has been cleared, the
            // method returns with serviceBound still false.
            AudioService service = (AudioService) ((WeakBinder)boundService).reference.get();
            audioService = service;
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            setupSeekBar();
            // With our own playlist there are three cases. The service may hold nothing, may hold
            // the same list, or may hold another one. We adopt the service's instance when both
            // are the same list, and hand ours over only when the service list is empty or idle.
            if (playlist != null) {
                // check to see if this playlist is not already playing
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    // playerType 2 tags the service's list as owned by an episode page. The else
                    // branch below and AudioServiceReceiver both check that tag.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(current)) {
                    // old playlist is still valid - reset the playlist list
                    playlist = current;
                } else if (current.state != AudioService.PlaybackState.Preparing && current.state != AudioService.PlaybackState.Playing && current.state != AudioService.PlaybackState.Paused) {
                    // old one isn't playing or being prepared - hand over our playlist
                    audioService.setPlaylist(playlist);
                    // Reached when the service holds a different list that is not preparing,
                    // playing or paused. A different list that is active is left alone, and this
                    // screen then only browses.
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can work out the
                // goto-current-track item now that the service is known.
                supportInvalidateOptionsMenu();

                // If the shown episode is the service's current, paused item, the elapsed time
                // starts blinking right away, just as a later Paused broadcast would make it do.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null && track.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                Playlist newlist =
                    audioService.getPlaylist();
                // Without a playlist of its own, the page adopts the service's playlist only for
                // player type 2. The playlist's className must equal this class name, or
                // the class name must contain its classNameFragment.
                if (newlist != null && newlist.size() > 0 && audioService.getPlayerType() == 2) {
                    // getClass() gives the runtime class, so a subclass is matched by its own
                    // name, either exactly or through the name fragment.
                    String clazz = Podcast19614_Episode.this.getClass().getName();
                    if (clazz.equals(newlist.className) || clazz.contains(newlist.classNameFragment)) {
                        playlist = newlist;
                        // Passing the service's current index makes showTrack set trackIndex to
                        // it, so the page opens on the episode that is playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and reference are cleared. serviceBinding stays true, so onStop still
            // calls unbindService for this connection.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // Receives the cache service, selects its data files and then refreshes the status,
            // saved position and download menu for the shown track.
            AudioCacheService service = (AudioCacheService)((WeakBinder)boundService).reference.get();
            audioCacheService = service;
            // Set before the null check, so onStart does not bind again even when the reference
            // was empty. On later starts it takes the branch that checks audioCacheService.
            cacheConnected = true;
            if (audioCacheService == null) {
                return;
            }
            // switchFile comes before preloadFile; onStart repeats the same pair when the cache is
            // already connected on a later start.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19614_cache.dat");

            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    String file = track.uri;
                    updateStatus(file);
                    // The saved progress from the cache is applied unless the service is playing
                    // this very track. In that case setupSeekBar and progressUpdater supply the
                    // live position instead.
                    boolean restore = true;
                    if (audioService != null) {
                        Playlist current = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(current)) {
                            // this playlist is playing - progress comes from the audio service
                            if (audioService.trackIndex == trackIndex) {
                                restore = false;
                            }
                        }
                    }
                    if (restore) {
                        restoreProgress(file);
                    }
                }
                // The cache state can change which download items are shown, so the menu is
                // recomputed once the cache is available.
                updateDownloadMenu();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between shown and hidden. startBlink and stopBlink
     * drive it while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Worked example: with timeHidden false, the label becomes INVISIBLE and
                // timeHidden becomes true; the next run makes it VISIBLE and sets timeHidden back
                // to false.
                int visibility = View.INVISIBLE;
                if (timeHidden) {
                    visibility = View.VISIBLE;
                }
                currentTimeText.setVisibility(visibility);
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Play uses the playerType field, so it follows the stored play-mode preference. The Stream
     * context entry overrides that mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startAudio(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19614");
        }
    }

    /**
     * Pausing only has an effect when the service is on this exact track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Builds the control row, hooks up the click and long-press handlers, and resolves the podcast
     * id. The playlist and track are loaded later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19614_activity_title);
        // The stub is replaced by the episode_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps its own id, so lookups such as R.id.music_controls still match it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // These lookups run after inflation, so they find the buttons that came from the stub.
        // updatePlayButtons repeats the lookup if they are still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the button area opens the menu
            // built in onCreateContextMenu.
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


        if (podcastId == -1) {
            podcastId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19614");
        }

        if (savedInstanceState != null) {
            // Only the index is restored here. onStart, which loads the playlist, passes this
            // trackIndex to showTrack.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19614_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 means no swatch colour yet, so applyToolbarColor falls back to the text colour of the
        // theme's toolbar style.
        applyToolbarColor(-1);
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

    /**
     * bg of -1 means no background colour was supplied; then only the text tint is applied, via
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int toolbarText) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarText);
    }

    /**
     * Picks the tint and applies it to two icons and five text views. A toolbarText of -1 means
     * "use the theme". If the theme attribute resolves to 0, tintColor keeps its previous value.
     */
    private void applyToolbarColor(int toolbarText) {
        if (toolbarText == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarText = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
                tintColor = toolbarText;
            }
        } else {
            tintColor = toolbarText;
        }

        ImageView i = (ImageView)findViewById(R.id.play);
        if (i != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with tintColor.
            i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView)findViewById(R.id.status_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView)findViewById(R.id.track_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView)findViewById(R.id.date_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    /**
     * Called when an already running instance is relaunched. setIntent lets a later onStart read
     * the new TRACK_INDEX. If the manager returns no playlist, the old one is kept; an index of -1
     * leaves the current episode on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast19614_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The item references kept here let onPrepareOptionsMenu, updateDownloadMenu and
     * updateGotoItem change visibility later without a new lookup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the long-press menu from the track and its cache state. Ids 11 to 19 are handled in
     * onContextItemSelected. Without both the cache service and a playlist, only the header is
     * set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            // Remote tracks that are not cached yet get the download, cancel and stream actions.
            // Local, asset or already cached tracks go to the plain play/pause/stop branch.
            if (track != null && track.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                if (downloadAllowed && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String file = getCurrentFile();
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. For example, a NONE or CANCELLED status offers
                // it, while DOWNLOADING hides it.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(file);
                    canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrent() is checked first, and it is false when audioService is null,
                // so the isPlaying() calls here are only reached with a bound service.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrent() returns false, so the condition
                // short-circuits and Play is always offered.
                if (audioService == null) {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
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

            // Rewind only makes sense once the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, whichever of the branches above was taken.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only if its id is not in the menu yet, so a repeated id does not produce a
     * duplicate entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Runs the long-press action chosen from the ids 11 to 19 added in onCreateContextMenu; any
     * other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Each call gets a new request code from RequestCodes.next().
                        // PendingIntents that differ only in their extras are otherwise treated by
                        // the platform as the same intent.
                        int requestId = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast19614.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestId);
                        // If the cache service is bound it is called directly. Otherwise the same
                        // request is sent as a DOWNLOAD start intent with the URI, the autoplay
                        // flag and the pending intent. The download, delete and options-menu cases
                        // follow the same two-path pattern.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast19614");
                    }
                }
                return true;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: {
                // Stream always uses PlayerType.STREAM, whatever the stored play-mode preference
                // says.
                startAudio(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19614");
                return true;
            }
            case 15: {
                startAudio(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19614");
                return true;
            }
            case 16: {
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop is sent as a STOP start command to the service, and only while the service
                // holds this playlist.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            }
            case 18: {
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item. The seek bar and time label are reset only when the shown episode
                // is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets the visibility of the goto, download, cancel and delete items each time the options
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Example: the service plays this list, the current index is 3 and trackIndex is
                // 1, so the item is shown. With trackIndex 3, or a current index of -1, it is
                // hidden.
                gotoCurrentTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadAllowed && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            // Download-related items only apply to remote tracks that are not cached yet. Without
            // the download flag, a cache service or a playlist, all three items are hidden.
            boolean canDownload = track != null && track.isRemote() && !audioCacheService.isCached(file);

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(canDownload && audioCacheService.isCached(getCurrentFile()));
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
     * Handles the toolbar actions. goto, download, cancel, delete, share, rewind, stop and
     * preferences each return true; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        // showTrack jumps the page to the playlist's current index. A missing
                        // current track or a missing playlist is reported with a long toast.
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            case R.id.share:
                // share this entry as plain text
                String shareText = "";
                // Falls back to the activity title. It is replaced by the built share text
                // whenever a playlist exists.
                String appTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String title = item2.title;
                        String source = item2.artist;
                        String category = item2.album;
                        String pubDate = item2.date;
                        boolean hasSource = source != null && source.length() > 0;
                        boolean hasCategory = category != null && category.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // The details in parentheses are joined with ", ". Example: title "T" with
                        // source "A" and category "B" gives "T (A, B)". If only a date is present,
                        // it follows "(" with no comma. A date that DateParser cannot read is left
                        // out, so "T" with only such a date becomes "T ()".
                        if (hasSource || hasCategory || hasPubDate) {
                            title += " (";
                            if (hasSource) {
                                title += source;

                                if (hasCategory) {
                                    title += ", " + category;
                                }
                                if (hasPubDate) {
                                    Date dt = DateParser.parse(pubDate);
                                    if (dt != null) {
                                        // The date is shown abbreviated, as a date without the
                                        // time of day, in the device locale.
                                        title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasCategory) {
                                title += category;

                                if (hasPubDate) {
                                    Date dt = DateParser.parse(pubDate);
                                    if (dt != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasPubDate) {
                                Date dt = DateParser.parse(pubDate);
                                if (dt != null) {
                                    title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }

                        // The final text is the decorated title, a space, and the episode URI;
                        // listening_to then wraps it as a format argument.
                        shareText = title + " ";
                        shareText += item2.uri;
                    }
                    appTitle = shareText;
                }

                // A plain ACTION_SEND with text/plain, so the system lets the user choose which
                // app receives the text.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, appTitle));
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Same steps as the Rewind context entry (id 18).
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                // Opens the podcast preferences; the play mode chosen there is read again in the
                // next onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the cache service is bound and the file is not queued, downloading, downloaded or
     * playing. Any other status, including NONE, STREAMING and PAUSED, allows a download.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu to decide whether Cancel is offered; a
     * queued file counts as cancellable here.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: it ignores QUEUED. updateDownloadMenu uses it for the
     * cancel item.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(file);
        if (status == CacheItem.CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * URI of the shown episode, or an empty string when there is no playlist or no item at
     * trackIndex. Broadcast handlers compare incoming URIs with this after rejecting empty ones.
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
     * Switches the page to the given index and refreshes every field, status, seek bar and menu
     * for it. An index with no item is ignored and trackIndex stays as it was.
     */
    private void showTrack(int trackId) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackId);
            if (track != null) {
                trackIndex = trackId;

                String title = track.title;
                String description = track.description;
                String date = track.date;

                String friendlyDate = "";
                if (date != null && date.length() > 0) {
                    Date dt = DateParser.parse(date);
                    Date now = new Date();
                    if (dt != null) {
                        // Shown as a relative span with minute resolution and abbreviated wording.
                        // A date string that DateParser cannot read is shown unchanged.
                        friendlyDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        friendlyDate = date;
                    }
                }

                TextView t = (TextView)findViewById(R.id.title_text);
                if (t != null) {
                    t.setText(title);
                }

                t = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown as a one-based position. For example, trackIndex 0 in a 12-item
                    // playlist passes 1 and 12 to the x_of_y string.
                    String toast = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (t != null) {
                        t.setText(toast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                t = (TextView)findViewById(R.id.date_text);
                if (friendlyDate != null && friendlyDate.length() > 0) {
                    if (t != null) {
                        t.setText(friendlyDate);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                t = (TextView)findViewById(R.id.description_text);
                if (t != null) {
                    // A null description is replaced by the no_description text, while an empty
                    // one is shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    t.setText(description);
                }

                t = (TextView)findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                String artistAlbum = "";
                if (artistAlbum.length() > 0) {
                    if (t != null) {
                        t.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistAlbum);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // The cache status is written first; updateFromService further down may replace it
                // with the live playback state.
                updateStatus(track.uri);
                // The progress bar is hidden unless this file is downloading right now.
                // FileDownloaderReceiver shows it again on the next PROGRESS broadcast.
                if (getCacheStatus(track.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A duration of 0 or less leaves the total time and the seek bar maximum
                // unchanged. The maximum is multiplied by 1000, so 90 becomes 90000, which matches
                // the millisecond positions formatted with formatDurationMillis.
                if (track.duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(track.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }

                // This comes after setMax because SeekBar.setProgress clamps the value to the
                // current maximum. A stored position past an old, smaller maximum would otherwise
                // be cut short.
                restoreProgress(track.uri);

                updateGotoItem();
                updateDownloadMenu();
                // Run last so the live service state overrides the cache status written above and
                // sets the play/pause buttons.
                updateFromService();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, podcastId) + ")"  , "Show Track", title);
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility. It invalidates the options menu only when
     * at least one visibility really changed, which avoids rebuilding the menu on every progress
     * broadcast.
     */
    private void updateDownloadMenu() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean isTrackItem = track != null && track.isRemote() && !audioCacheService.isCached(file);
            if (downloadItem != null) {
                boolean downloadVisible = isTrackItem && canDownload(file);
                if (downloadItem.isVisible() != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadVisible = isTrackItem && isDownloading(file);
                if (cancelDownloadItem.isVisible() != cancelDownloadVisible) {
                    cancelDownloadItem.setVisible(cancelDownloadVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = isTrackItem && audioCacheService.isCached(getCurrentFile());
                if (deleteItem.isVisible() != deleteVisible) {
                    deleteItem.setVisible(deleteVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Maps the service's playback state to buttons, seek bar, blinking and status text.
     * AudioServiceReceiver uses the same mapping for STATE_CHANGED broadcasts about the shown
     * track.
     */
    private void updateFromService() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheState status = null;
            // Playing stops the blink and shows the cache status, or PLAYING when the cache
            // reports NONE. Paused blinks and shows PAUSED. Stopped clears the bar and shows the
            // cache status, or STOPPED.
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                status = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                status = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                status = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering is only shown for a remote file not held by the cache; without a
                    // cache service the file counts as not cached.
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            if (status != null) {
                setStatusText(status);
            }
        }
    }

    /**
     * Shows the play or the pause icon. The click target of the whole button area is swapped along
     * with it, so a tap there always does the opposite of the current state.
     */
    private void updatePlayButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the service holds this playlist and its track index equals the shown one;
     * isPlaylistActive drops the track condition.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares against the playlist's own current index and does not look at the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Without a bound cache service the status text is left as it is.
     */
    private void updateStatus(String file) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(file));
        }
    }

    /**
     * Hands the playlist to the service, then picks how to play trackIndex. Local files and assets
     * are always sent to the service. A cached remote file is played from the cache. An uncached
     * one is streamed in STREAM mode, or otherwise downloaded. An invalid index does nothing.
     */
    private void startAudio(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                if (!track.isLocalFile() && !track.isAsset()) {
                    // A live stream, or an item that is neither local, asset nor remote, starts
                    // nothing in this branch.
                    if (!track.type.isLiveStream() && track.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(track.uri)) {
                                Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                                // The seek bar value in milliseconds becomes both the start
                                // position for the service and the stored progress for this track.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(track.uri, seekPosition);
                                // The status shows STREAMING only when the service is already
                                // streaming this same file, and PLAYING otherwise.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAndBind(intent);
                            } else {
                                if (playerType == PlayerType.STREAM) {
                                    Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                                    int seekPosition = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                                    audioCacheService.setProgress(track.uri, seekPosition);
                                    // Shows PLAYING if the service is already playing this file
                                    // from local storage, and STREAMING otherwise.
                                    setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                    startAndBind(intent);
                                } else {
                                    // Download mode needs a status that allows downloading, a
                                    // non-empty URI and available external storage. It stores the
                                    // position first, then shows a toast if the cache service
                                    // refuses the download.
                                    if (canDownload(track.uri)) {
                                        String audioFile = track.uri;
                                        if (audioFile != null && audioFile.length() > 0) {
                                            if (NetworkPolicy.isExternalStorageAvailable()) {
                                                audioCacheService.setProgress(track.uri, getSeekPosition());
                                                if (!audioCacheService.download(audioFile, true)) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets need no cache, so they are sent to the service
                    // directly; progress is stored only if the cache service is bound.
                    Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(track.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                }
            }
        }
    }

    /**
     * Returns the seek bar value in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Only pauses when the service holds this playlist on this exact track. The cache entry is
     * marked PAUSED before the PAUSE command is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isCurrentPlaylist && audioService.trackIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * startService keeps the service running beyond this binding. Binding happens only when not
     * bound yet; an existing binding just refreshes the seek bar.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Reports NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(file);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Prefers the cache's status and falls back to lastStatus when the cache reports NONE or is
     * not bound. For example, NONE with lastStatus PLAYING returns PLAYING, and DOWNLOADED stays
     * DOWNLOADED.
     */
    private CacheItem.CacheState resolveStatus(String file, CacheItem.CacheState lastStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
          status = audioCacheService.getStatus(file);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = lastStatus;
        }
        return status;
    }

    // stores the status together with the current playback position when one is known
    private void saveStatus(String file, CacheItem.CacheState status) {
        // Without an audio service on this track the position is -1. Then only the status is stored and the
        // saved progress is left unchanged.
        if (file != null && audioCacheService != null && playlist != null) {
            int position;
            if (isPlayingCurrent()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            // With a known position, the status and progress are written in one call.
            if (position != -1) {
                audioCacheService.setStatusProgress(file, position, status);
                return;
            }
            audioCacheService.setStatus(file, status);
        }
    }

    /**
     * STOPPED and READY clear the label; every other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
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
     * Shows free text, such as byte progress, errors or buffering, instead of a status label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Null and empty strings never match, so broadcasts without a file are ignored even when no
     * track is shown.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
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
     * Only a stored position above 0 moves the seek bar and time label; 0 leaves them as they
     * were.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(file);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTime(FormatUtils.formatDurationMillis(pos));
                }
            }
        }
    }

    /**
     * The goto item is shown while the service plays this playlist on another track than the one
     * shown. The menu is invalidated only when that visibility flips.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean gotoVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != gotoVisible) {
                gotoCurrentTrackItem.setVisible(gotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored so onStart can show the same episode after the activity is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
     * The order matters. First the playlist and track, then the play-mode preference, then the two
     * service bindings, then the receivers, and finally the seek bar. Each bind and register is
     * guarded so that repeated starts do not duplicate them.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast19614_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            // A trackIndex already set, whether restored or from an earlier start, wins over the
            // launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start, so a mode changed in the preferences screen applies once the user
        // comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 2
            // travel with the binding intent.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is started and bound. BIND_AUTO_CREATE creates it if needed, and
            // BIND_IMPORTANT raises its priority while this screen is bound.
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && audioCacheService != null) {
            // Already connected from an earlier start, so only the data files are selected again.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19614_cache.dat");
        }

        // Each receiver is registered with the local broadcast manager only when its field is
        // null. onStop unregisters it and sets it back to null, so there is one registration per
        // start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Sets the seek bar from the service if it is already bound; otherwise
        // audioServiceConnection calls it again once connected.
        setupSeekBar();

    }

    /**
     * Refreshes seek bar, time labels and listener. The live service position is used when the
     * service has prepared this exact track; otherwise the cache's saved progress is used. It then
     * schedules progressUpdater if audio is playing.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                // The service duration in milliseconds becomes the bar's maximum. A duration of 0
                // or less shows "0:00" as the total time.
                seekBar.setMax(audioService.getDuration());
                String text;
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    text = FormatUtils.formatDurationMillis(pos);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                int max = audioService.getDuration();
                text = "0:00";
                if (max > 0) {
                    text = FormatUtils.formatDurationMillis(max);
                }
                setTotalTime(text);
                if (audioService.isPlaying()) {
                    // This starts the once-a-second loop; progressUpdater keeps posting itself
                    // while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem track = null;
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && track != null) {
                    int pos = audioCacheService.getProgress(track.uri);
                    String text;
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        text = FormatUtils.formatDurationMillis(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on every call; it reads the fields at the time
            // of each change.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Only user drags react. Programmatic setProgress calls from the service or
                    // the cache come with fromUser false and do not trigger a seek.
                    if (fromUser && audioService != null) {
                        boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            // The service is seeked only when it is on this track. For any other
                            // track the new position is still stored in the cache, and startAudio
                            // later uses it as the start point.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });

            boolean isPlaying = audioService.isPlaying();
            // The pause icon is shown only when the service is playing this very track; playback
            // of another track leaves the play icon.
            isPlaying = isPlaying && isCurrentTrack;

            updatePlayButtons(isPlaying);
        }
    }

    /**
     * While the service plays this track, the bar and time label are updated once a second. Once
     * playback stops or pauses, it stops rescheduling itself; while paused it updates one last
     * time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && audioService.trackIndex == trackIndex;
                if (isCurrentTrack) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatDurationMillis(pos));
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
     * Looks up the seek bar if needed and returns it, or null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Sets the bar to 0 and the time label to "0:00"; the bar's maximum is left unchanged.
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

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time label has been looked up. Otherwise it stops the blinker and
     * forces the label visible again, so a stop never leaves it hidden.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves the cache state before the reference is cleared. It then releases both bindings,
     * removes the three receivers and forgets the views that onStart looks up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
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

    /**
     * Reacts to download progress, cancellation and errors for the shown file only; broadcasts
     * about other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the byte count is shown.
                    // Example: 500 of 1000 bytes shows the bar at half; at 1000 of 1000 the bar is
                    // hidden.
                    if (totalSize > 0) {
                        setStatusMessage(FormatUtils.formatByteProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressInt = FormatUtils.toIntChecked(progress);
                        int total = FormatUtils.toIntChecked(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Progress can move the file from queued to downloading, which changes the
                    // cancel item, so the menu is rechecked.
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty error message is shown inside the error_message text;
                        // otherwise the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Keeps status text, progress bar and download items in step with cache events for the shown
     * file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files selected in onStart and the cache connection
                    // trigger a menu refresh.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast19614_cache.dat")) {
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // After the status text, the DOWNLOADED state is written back to the cache,
                    // with the live position when the service is on this track.
                    saveStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The "deleted" message stays for 4.5 seconds. After that the label returns to
                    // the live playback state, or to the cache status when nothing is playing or
                    // paused.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast19614_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusText = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                    if (statusText != null) {
                        // The STATUS extra must be the exact name of a CacheState constant;
                        // Enum.valueOf throws for any other string.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
                        setStatusText(status);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts from the audio service. STATE_CHANGED updates controls for the
     * shown episode, POSITION_CHANGED moves the bar, TRACK_CHANGED follows the service to its new
     * track, and ERROR shows an error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

                // A state is applied only for type 2 playback whose current item is the episode
                // shown here. Every other state change falls through to the reset below.
                if (playerTypeValue == 2) {
                    if (playlist != null && currentItem != null) {
                        if (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                            AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(stateValue);
                            boolean playing = stateEnum == AudioService.PlaybackState.Playing;
                            updatePlayButtons(playing);
                            CacheItem.CacheState status = null;
                            if (stateEnum == AudioService.PlaybackState.Playing) {
                                setupSeekBar();
                                stopBlink();
                                status = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                            } else if (stateEnum == AudioService.PlaybackState.Paused) {
                                startBlink();
                                status = CacheItem.CacheState.PAUSED;
                            } else if (stateEnum == AudioService.PlaybackState.Stopped) {
                                resetSeekBar();
                                stopBlink();
                                status = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                            } else if (stateEnum == AudioService.PlaybackState.Preparing) {
                                stopBlink();
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                            if (status != null) {
                                setStatusText(status);
                            }

                            if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
                                // Playback starting may change which track is current, so the goto
                                // item is rechecked.
                                updateGotoItem();
                            }
                            return;
                        }
                    }
                }
                // Playback that does not belong to this page leaves the controls idle. The bar
                // goes to zero, the play icon shows and the time stops blinking.
                resetSeekBar();
                updatePlayButtons(false);
                stopBlink();
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                // The file must be the shown one. The position, in milliseconds, moves the seek
                // bar and is also stored as the file's progress.
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatDurationMillis(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, pos);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of this playlist, the page follows it;
                // isPlaylistActive keeps foreign playlists from switching the page.
                int index = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // An error is shown as the ERROR status only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
