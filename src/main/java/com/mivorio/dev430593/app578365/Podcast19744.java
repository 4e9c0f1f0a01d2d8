/*
 * Shows a podcast's episode list in a RecyclerView and links it to three services: a bound
 * AudioService that plays tracks, an AudioCacheService that is both started and bound and tracks
 * downloads and per-track progress, and a playlist manager service that loads, expands and saves
 * the playlist as a JSON file. onCreate either builds the playlist at once from resource arrays or
 * asks the manager to load it. onStart binds the services and registers four local broadcast
 * receivers, and onStop undoes each of those steps. Results come back through the
 * ServiceConnection callbacks and the receivers, which replace the playlist field, hand it to the
 * service and refresh the adapter. CacheSyncTask brings cache states in line with files on disk
 * and the player, and setting a track as a sound runs a two-step permission chain whose state is
 * kept in the pending fields.
 */
package com.mivorio.dev430593.app578365;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that handles the transport buttons through onClick, row taps and per-row context menus
 * through the PlaylistAdapter listener interfaces, and the menu, dialog and permission callbacks
 * from the framework; most actions end in an Intent sent with startService to one of the services.
 */
public class Podcast19744 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {

    /**
     * Passed with this activity to parentChecker.isReachable to decide whether the parent screen
     * can be reached.
     */
    private static final String androidPathColors = "material";

    protected RecyclerView recyclerView;
    /**
     * Kept as a field so that savePlaybackState and restoreScrollPosition can read and set the
     * first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet set; onCreate replaces it with ActivityHelper.getActivityIndex, and it is
     * later passed to ActivityHelper.getActivityTitle to build fallback share text.
     */
    int listColor = -1;

    /**
     * URL of the last stream whose remote info request failed with code -3 or -1; isNewHtml
     * compares against it so that the same URL is not fetched again. It is saved and restored
     * under the key "LastBad7Html", and volatile makes a write from the listener callback visible
     * to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Content view of the DIALOG_TRACK_INFO dialog, inflated in onCreateDialog; onPrepareDialog
     * fills its fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved across recreation and applied in
     * onPrepareDialog; it is reset to 0 each time new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Running metadata task; while it and trackInfoItem are both non-null, a result from the
     * listener is accepted, and clearing either one makes later results be ignored.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; non-null means a fetch is in progress, and it is
     * parcelled into the saved state so that onCreate can tell that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Text values shown on the five lines of the track info dialog; an empty or null value hides
     * that line's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is shown; both of the dialog's dismiss paths clear it, and it is
     * saved so that the state survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Set in onStart from PodcastPreferences.getDefaultPlayMode; the service intents in this class
     * pass player type 2 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;

    private AudioCacheService audioCacheService;

    private int unsetTrackIndex = -536870913;
    private int unsetSeekPosition = -536870913;

    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives;
     * onStop unbinds when either is set and clears both, so the next onStart binds again.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * The same pair for the cache service: cacheStarted marks that it has been started and bound,
     * and cacheBound marks that the connection has arrived.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    /**
     * Requests playback of the first track once the service and the playlist are both ready; it is
     * cleared wherever it is acted on.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework retains a non-config instance during a configuration change, and
     * cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * True when showProgress ran before the refresh menu item existed; onCreateOptionsMenu then
     * expands the item and clears this flag through showProgress.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for playlists that the manager
     * expands.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager, not only from resource arrays; it controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item whose action view shows progress; it is null when the menu was built
     * without it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Bound connection to AudioService; it merges this screen's playlist with whatever the service
     * already holds and carries out any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder holds only a weak reference, so audioService can come back null; the
            // check below skips the playlist work in that case but still marks the service as
            // bound.
            audioService = (AudioService) ((WeakBinder) boundService).reference.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds no tracks, so it is given ours; it holds the same
                // playlist, so we adopt its instance so that the current index and state match
                // what is playing; or it holds a different playlist, which is left untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Assign our playlist to the service.
                    audioService.setPlaylist(playlist);
                    // 2 is the stream player type.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Replace our playlist with the one from the service.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // Assign it to the adapter.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Runs on every connection so that cache rows reflect the player's current item as
                // soon as the service is known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track from the launching intent takes priority over autoPlayPending;
                // both are cleared so that playback starts only once per request.
                if (autoPlayTrack >= 0) {
                    // Auto play requested by caller.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so that onPrepareOptionsMenu can recompute whether
            // goto_current_track is visible now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache files, gives the service to
     * the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((WeakBinder) boundService).reference.get();
            cacheBound = true;
            // Both cache files are named here; when either finishes loading, the LOADED broadcast
            // starts another sync in AudioCacheServiceReceiver.
            audioCacheService.switchFile("audio_cache.dat");
            // Format of filename: {activityId}_cache.dat
            audioCacheService.preloadFile("Podcast19744_cache.dat");
            // The audio service is reactivated only if it is playing this same playlist.
            if ((audioService != null) && (playlist != null)) {
                Playlist current = audioService.getPlaylist();
                if (playlist.isSamePlaylist(current)) {
                    audioService.setActive(true);
                }
            }
            // The adapter reads per-row cache status and progress from this service, so it has to
            // be attached on every connect.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            // Sync up the playlist with the loaded cache files.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache service so that rows stop reading from a service that
            // has gone away.
            cacheBound = false;
            loadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    private static boolean isDownloadEnabled;

    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Sound type (RINGTONE, NOTIFICATION or ALARM) and playlist position waiting on a permission;
     * -1 means none. The request methods set them and the result callbacks consume them, and every
     * decline resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed by onServiceConnected or by setupAdapter, whichever finds the
     * service and the playlist ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so a single checker serves every instance of this activity.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids that select the action in onContextItemSelected, while the menu item
     * id carries the playlist position. RINGTONE, NOTIFICATION and ALARM also serve as permission
     * request codes, which onRequestPermissionsResult maps back to a sound type.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE_TEXT = 4;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int STOP_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;

    private static final int TRACK_INFO = 6;

    // Preference keys.
    private static final String LIST_INDEX = "listIndex";

    /**
     * Views are found lazily and nulled in onStop; setStatusText and setCurrentTimeText look them
     * up again when they are null.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * Last status line shown, kept so that onSaveInstanceState can restore it into the title view.
     */
    private String statusText;
    private boolean blinkOn = false;

    // Toggles the current time display on and off.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast19744.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private LoadTask loadTask;
    /**
     * Each new CacheSyncTask replaces this reference, so onStop cancels only the most recent one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A single Toast is reused so that quick repeated taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * A non-null receiver means it is registered; onStart registers only null receivers and onStop
     * unregisters and nulls each one, so there are never duplicate registrations.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created on the main thread when the activity is constructed; the metadata callbacks post
     * dialog work through it so that the work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation; it stays -1 if no display is available.
     */
    private int rotation = -1;

    /**
     * Updated from onToolbarSwatchReady only when a real text color (not -1) is supplied.
     */
    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19744_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, androidPathColors);
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int bkgdColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
        }
    }

    /**
     * Class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    // -----------------------------------------------------------------------------------------
    // Activity callbacks
    // -----------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        // Layout that holds the recycler, the ad container and the views found lazily later
        // (track_title, time_current).
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which uses it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19744_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip relayout of the whole list when row content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first initialization sets it; a non -1 value is kept.
        if (listColor == -1) {
            listColor = ActivityHelper.getActivityIndex(this);
        }

        // Check for restoration of instance state (after rotation, etc.) and
        // if we need to download the track info file.
        boolean needTrackInfo = false;
        // The keys here must match those written in onSaveInstanceState; missing keys give null or
        // false, and 0 for the scroll offset.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved track means a fetch was interrupted by recreation; needTrackInfo then
            // changes the age limit passed to loadPlaylist below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status in the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we were called to start at a particular track.
        Intent intent = getIntent();
        // Read only on a fresh start, so that a rotation does not restart playback of the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here; only onServiceConnected and setupAdapter act on it after this point.
        autoPlayPending = false;

        // If the playlist expands from a server, we need to get it and present
        // a pending UI.
        if (Podcast19744_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is running an operation.
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the saved value is kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19744_track_types, R.array.Podcast19744_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only while expanding; a plain load in progress shows nothing.
            if (Podcast19744_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            // Expandable playlists are loaded through the manager, and the answer comes back as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; other playlists are built here at once from
            // the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19744_track_types, R.array.Podcast19744_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Prepare to show the playlist. If restoration of this
                // instance started with any of the track info dialogs, we
                // accept a playlist of any age.
                long maxAgeMillis = 86400000;
                if (showingTrackInfo || needTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // Same name, modes and detail activity that refreshPlaylist uses for its seed
                // playlist, so that both routes describe one playlist.
                builder.name = "Podcast19744/podcast_playlist_31";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast19744_track_files,
                        R.array.Podcast19744_track_titles,
                        R.array.Podcast19744_track_descriptions,
                        R.array.Podcast19744_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19744_Episode";
                // With the playlist built synchronously, the adapter can be attached at once; for
                // the manager route, setupAdapter runs from the receiver.
                playlist = resourceBuilder.build();

                // Create the playlist, then build the screen.
                setupAdapter();
            }
        }

        // Maintain the sound control for the lifetime of this task.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load up the ads.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Queries the window manager for the default display; a null display leaves rotation at
        // -1.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the services and registers receivers each time the activity becomes visible; onStop
     * reverses all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start so that a preference change takes effect when the user
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Guards against binding twice when onStart runs again before the first connection has
        // arrived.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection result
            // arrives later in serviceConnection.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!cacheBound) && (!cacheStarted)) {
            // The cache service is started as well as bound, so by Android's rules it keeps
            // running after onStop unbinds it; the intent uses the application context.
            cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // BIND_IMPORTANT asks the system to give the service the same priority as this
            // foreground activity.
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            // The service is already bound; just switch the files.
            audioCacheService.switchFile("audio_cache.dat");
            // Format of filename: {activityId}_cache.dat
            audioCacheService.preloadFile("Podcast19744_cache.dat");
        }

        // All four receivers use LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them; each filter lists the exact actions that its receiver branches on.
        if (cacheReceiver == null) {
            // Create the filter matching the broadcasts we want.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // Create the filter matching the broadcasts we want.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create the filter matching the broadcasts we want.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Create the filter matching the broadcasts we want.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the visible row and the playback state on every pause, before the activity may be
        // stopped or killed.
        savePlaybackState();

        // Cleared here; set again when a configuration change retains us.
        retainingConfig = false;
    }

    /**
     * Tear-down order: save the playlist, cancel the sync, unbind the audio service, detach and
     * save the cache before its reference is dropped, unregister the receivers, then clear the
     * view references and the progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is already saving or expanding it.
        if (playlistExpandable && (!Podcast19744_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Stop syncing with the cache.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter is detached first, and requestSave is given the service while the reference
        // is still set; it is passed as null if the service never connected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding here does not stop the cache service, because it was also started in onStart.
        if (cacheBound || cacheStarted) {
            // Unbind and forget the service.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Unregister the local broadcast receivers.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear other references to elements needing the service.
        titleView = null;
        // Dropped so that no stale views are used; they are looked up again when needed.
        seekBar = null;

        // Hide the progress so that things are reset if we switch back to the
        // activity.
        hideProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels the metadata fetch and clears trackInfoItem; because the listeners require both
        // fields to be set, a result that arrives late is ignored.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs when a stopped activity comes back; only the EXPANDED and SAVED manager states lead to
     * action, re-expanding or reloading with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            // See what state the playlist manager thinks it is in. We don't
            // care about the others.
            PlaylistStatus status = Podcast19744_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do.
    }

    /**
     * Mirrors the keys read in onCreate; the scroll offset is read from the dialog's scrollview
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state if we were caught in the middle of showing the track info.
        if (trackInfoItem != null) {
            // Saved only while a fetch is pending, so that onCreate can tell a restored fetch from
            // none.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that this stop is for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called for a configuration change (such as rotating the screen).
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the options menu: share is shown as an action only when shareMenuEnabled, and refresh
     * is kept only for playlists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Any progress requested before the menu existed is shown now that the refresh item can be
        // expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the base class's three-argument overload, whose
        // result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container used in onCreate.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * goto_current_track is visible only when the service plays this same playlist and that
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                if (playlist.getCurrentIndex() != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Branches that need another screen only set intent; a single startActivity at the end
     * launches it and marks the item handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat changes from the menu show no toast, since they pass a null message.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            // Opens the detail screen for the track the service is playing in this playlist;
            // otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean matches = false;
                int current = -1;
                if (playlist != null) {
                    if (audioService != null) {
                        matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    current = playlist.getCurrentIndex();
                }
                if ((matches) && (current != -1)) {
                    intent = new Intent(this, Podcast19744_Episode.class);
                    // CLEAR_TOP brings an existing detail activity to the front instead of
                    // stacking a new one, and the playlist is handed over through the manager's
                    // static holder.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", current);

                    // Save the playlist so our detail activity can load it.
                    Podcast19744_PlaylistManager.setCurrentPlaylist(playlist);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            // Share text: "listening to" plus the service's now-playing text and then its current
            // item's uri; if the service is inactive, the current playlist item is formatted
            // instead, and the activity title is the last fallback.
            case R.id.share:
                String title = "";
                if ((audioService != null) && (audioService.isActive())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            // The no_track placeholder string is treated the same as having no
                            // title.
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                title = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }
                    AudioItem item_share = audioService.getCurrentItem();
                    if (item_share != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item_share.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    title = buildTrackTitle(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ActivityHelper.getActivityTitle(this, listColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row and the state before expanding, so that the list can be
                // restored once the new playlist arrives.
                savePlaybackState();
                refreshPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19744");

                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as an intent with the service's own stop action, not as a direct
                // method call.
                if (audioService != null) {
                    Intent stop_intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop_intent);
                }
                handled = true;
                break;
        }

        if (intent != null) {
            startActivity(intent);
            handled = true;
        }

        // Ids that none of the branches handled fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    // -----------------------------------------------------------------------------------------
    // onCreateDialog
    // -----------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both the OK button and cancel clear the flag, so that a later
                                // recreation does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // Show an animating dialog until the information comes back or
                // they cancel out.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Canceling stops the task and removes the dialog, so that the next showDialog
                // builds a new one and prepares a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // -----------------------------------------------------------------------------------------
    // onPrepareDialog
    // -----------------------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set the text for this dialog.
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show the heading and text for each field based on whether
                    // there is any information in it. Fill in the various
                    // fields.
                    View heading;
                    View line;
                    boolean showField;

                    // ---------------------------------------------
                    // Line 1: artist
                    // ---------------------------------------------

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    showField = ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0));
                    // Heading, divider and text are shown or hidden together, so that a field with
                    // no value leaves no empty label behind; the same pattern repeats for each of
                    // the five lines.
                    if (showField) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // ---------------------------------------------
                    // Line 2: album
                    // ---------------------------------------------

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    showField = ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0));
                    if (showField) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // ---------------------------------------------
                    // Line 3: year
                    // ---------------------------------------------

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    showField = ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0));
                    if (showField) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // ---------------------------------------------
                    // Line 4: shoutcast
                    // ---------------------------------------------

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    showField = ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0));
                    if (showField) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // ---------------------------------------------
                    // Line 5: description
                    // ---------------------------------------------

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    showField = ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0));
                    if (showField) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, so it runs after
                            // the description text has been laid out and the scroll view knows its
                            // height.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Four outcomes: a live stream with a URL not known to fail uses RemoteTrackInfoTask;
            // a known-bad stream URL shows empty info; an asset file uses AssetMetadataTask; any
            // other file uses StreamMetadataTask.
            case DIALOG_GET_TRACK_INFO:
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // Streams.
                        if (isNewHtml(trackInfoItem.uri)) {
                            final AudioItem item = trackInfoItem;
                            trackInfoItem = item;
                            RemoteTrackInfoTask.DownloadListener infoHandler =
                                    new RemoteTrackInfoTask.DownloadListener() {
                                        @Override
                                        public final void onStreamInfo(StreamInfo info) {
                                            // A result is accepted only while both fields are
                                            // still set; cancel, onDestroy and showTrackInfo clear
                                            // them, so a result that arrives late or twice is
                                            // ignored.
                                            if ((trackInfoItem != null) &&
                                                    (trackInfoTask != null)) {
                                                if ((trackInfoItem.uri.equalsIgnoreCase(item.uri)) &&
                                                        (item.uri.equalsIgnoreCase(item.uri))) {
                                                    showTrackInfo(item, info);
                                                }
                                            }
                                        }

                                        @Override
                                        public final void onError(String url, int code) {
                                            // Only codes -3 and -1 mark the url as bad; other failures are ignored.
                                            if (code == -3 || code == -1)
                                                lastBadHtml = url;
                                        }
                                    };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoHandler);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            // Already known to have no usable page; show what we have.
                            showTrackInfo(trackInfoItem, StreamInfo.empty());
                        }
                    } else {
                        // Files.
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;
                        TrackInfoListener infoHandler =
                                new TrackInfoListener() {
                                    @Override
                                    public final void onTrackInfo(TrackInfo info) {
                                        if ((trackInfoItem != null) &&
                                                (trackInfoTask != null)) {
                                            if ((trackInfoItem.uri.equalsIgnoreCase(item.uri)) &&
                                                    (item.uri.equalsIgnoreCase(item.uri))) {
                                                // Metadata fields win where present: an empty
                                                // metadata title falls back to the item title,
                                                // missing metadata gives empty album, artist and
                                                // year, and the description always comes from the
                                                // item.
                                                trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                                                trackInfoAlbum = info != null ? info.album : "";
                                                trackInfoArtist = info != null ? info.artist : "";
                                                trackInfoYear = info != null ? info.year : "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;

                                                // The task fields are cleared before the dialogs are
                                                // switched, so that the progress dialog's cancel
                                                // listener finds nothing to cancel.
                                                trackInfoTask = null;
                                                trackInfoItem = null;
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        }
                                    }
                                };
                        if (item.isAsset()) {
                            // Local asset; use an AssetMetadataTask.
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoHandler);
                            trackInfoTask = assetTask;
                            try {
                                String asset_filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example, folder "audio" and uri "e1.mp3" open "audio/e1.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    asset_filename = folder + "/" + asset_filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(asset_filename);
                                assetTask.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote file. Use the StreamMetadataTask.
                            StreamMetadataTask streamTask = new StreamMetadataTask(infoHandler);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, removing the dialog and showing the toast are posted,
                    // so they run after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Podcast19744.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    // -----------------------------------------------------------------------------------------
    // onContextItemSelected
    // -----------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        boolean playing = false;
        boolean match;

        AudioItem track;
        PendingIntent autoplayIntent;
        Intent intent = null;
        int requestCode;

        switch (item.getGroupId()) {
            // Setting a sound is a permission chain: without write-settings access the system
            // settings screen is opened first (result code 50); after that, storage permission is
            // requested, and setAsSound runs once both are granted.
            case RINGTONE:
                if (ringtonePermitted) {
                    if (canWriteSettings()) {
                        // Go get the storage permission to save the file.
                        requestStoragePermission(RINGTONE, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(RINGTONE, item.getItemId());
                    }
                }
                break;

            case NOTIFICATION:
                if (notificationPermitted) {
                    if (canWriteSettings()) {
                        // Go get the storage permission to save the file.
                        requestStoragePermission(NOTIFICATION, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION, item.getItemId());
                    }
                }
                break;

            case ALARM:
                if (alarmPermitted) {
                    if (canWriteSettings()) {
                        // Go get the storage permission to save the file.
                        requestStoragePermission(ALARM, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(ALARM, item.getItemId());
                    }
                }
                break;

            case SHARE_TEXT:
                if (shareEnabled) {
                    String description = "";
                    if (playlist != null) {
                        // An invalid position gives a null track and an error toast; the send
                        // intent is started only when text was built.
                        track = playlist.getItem(item.getItemId());
                        if (track != null) {
                            description = buildTrackTitle(track);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        ActivityHelper.getActivityTitle(this, listColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only remote tracks that are not live streams can be downloaded; a fresh request code
            // keeps each PendingIntent separate, so a later request does not reuse an earlier one.
            case DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    break;
                }

                track = playlist.getItem(item.getItemId());
                if ((track == null) ||
                        (!track.isRemote()) ||
                        track.type.isLiveStream()) {
                    break;
                }

                requestCode = RequestCodes.next();
                autoplayIntent = createPlayPendingIntent(this, playlist, item.getItemId(),
                        track.title, requestCode);
                if (autoplayIntent != null) {
                    // Kick off the download task.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(track.uri, false, true, autoplayIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoplayIntent);

                        startService(intent);
                    }

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19744");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case DOWNLOAD:
                if (playlist == null) {
                    break;
                }

                track = playlist.getItem(item.getItemId());
                if ((track == null) ||
                        (!track.isRemote()) ||
                        track.type.isLiveStream()) {
                    break;
                }

                // The same route as download-and-play, but with autoplay off and no PendingIntent.
                if (audioCacheService != null) {
                    // Kick off the download task.
                    audioCacheService.download(track.uri, false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", track.uri);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;

            case STOP_DOWNLOAD:
                // Canceling needs the bound cache service; there is no intent fallback for it.
                if ((playlist == null) || (audioCacheService == null)) {
                    break;
                }

                track = playlist.getItem(item.getItemId());
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
                break;

            case PLAY:
            case STREAM:
                // Play and stream both go through playTrack, which resumes from any saved cache
                // progress.
                playTrack(item.getItemId());

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast19744");
                break;

            case PAUSE:
                // These are independent of the ordering of items in the
                // playlist and the context menu.
                if ((audioService == null) ||
                        (playlist == null)) {
                    break;
                }
                // Acts only on the service's current track in this same playlist; a pause for any
                // other row is ignored.
                match = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((match) && (playlist.isCurrent(item.getItemId()))) {
                    playing = true;
                }
                if (!playing) {
                    break;
                }

                audioService.playerType = 2;
                audioService.setActive(true);
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
                break;

            case STOP:
                // These are independent of the ordering of items in the
                // playlist and the context menu.
                if ((audioService == null) ||
                        (playlist == null)) {
                    break;
                }
                match = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((match) && (playlist.isCurrent(item.getItemId()))) {
                    playing = true;
                }
                if (!playing) {
                    break;
                }

                audioService.playerType = 2;
                audioService.setActive(true);
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
                break;

            case REWIND:
                // If the track is the current track, we tell the service to
                // seek to the start. The saved progress is reset either way.
                if ((audioService == null) ||
                        (playlist == null)) {
                    break;
                }

                match = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((match) && (playlist.isCurrent(item.getItemId()))) {
                    playing = true;
                }

                if (playing) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                    }

                    // Refreshes every row so that the track's progress display shows the reset.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (audioCacheService != null) {
                        // Rewinding a file that has been downloaded.
                        audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE:
                if (playlist == null) {
                    break;
                }

                track = playlist.getItem(item.getItemId());
                if (track == null) {
                    break;
                }

                // The cached file is deleted directly through the bound service, or through a
                // DELETE intent when the service is not bound.
                if (audioCacheService != null) {
                    // Delete the cached file.
                    audioCacheService.deleteCachedFile(track.uri);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", track.uri);

                    startService(intent);
                }
                break;

            case TRACK_INFO:
                if (playlist == null) {
                    break;
                }

                track = playlist.getItem(item.getItemId());
                if (track != null) {
                    // Setting the item before showDialog lets onPrepareDialog start the fetch for
                    // it.
                    trackInfoItem = track;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // -----------------------------------------------------------------------------------------
    // onActivityResult
    // -----------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 50:    // WRITE_SETTINGS
                if (canWriteSettings()) {
                    // Continues the chain only if a request is still pending, moving on to the
                    // storage permission.
                    if ((pendingPermissionType != -1) &&
                            (pendingItemIndex != -1)) {
                        // Go get the storage permission to save the file.
                        requestStoragePermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    // User didn't grant us the permission. Don't annoy them.
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // -----------------------------------------------------------------------------------------
    // onRequestPermissionsResult
    // -----------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the pending sound types 1 to 3, passed through
        // requestStoragePermission.
        switch (requestCode) {

            case RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including declined ones, so that a stale position is not
        // used later.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    // -----------------------------------------------------------------------------------------
    // onClick
    // -----------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        Intent intent;

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and starts at its current index,
                // or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast19744");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Move the selection in our own playlist.
                if (playlist != null) {
                    // Moves the local current index without starting playback, and refreshes the
                    // rows so that the selection is shown.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Move the selection in our own playlist.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The playlist's current mode picks the next mode in the cycle.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            // For example, a current mode of ONE_TRACK moves to ALL_TRACKS and shows the
            // repeating_all_songs toast; a null playlist or mode counts as OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Opens the episode detail screen through AdHelper.showInterstitial, which receives the launch
     * as an IntentLauncher; a negative position such as RecyclerView.NO_POSITION is ignored.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast19744_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            // Save the playlist so our detail activity can load it.
            Podcast19744_PlaylistManager.setCurrentPlaylist(playlist);

            // Use this in place of startActivity().
            AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds a row's context menu, with the action as the group id and the row position as the
     * item id; without a bound cache service only the share item can be added.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }

        boolean canDownload;
        CacheItem.CacheState status;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // Remote, non-local, uncached items get download and stream options; everything else
            // is treated as local or downloaded and gets play, pause, stop, rewind and delete.
            if ((item != null) &&
                    item.isRemote() &&
                    (!item.isLocalFile()) &&
                    !audioCacheService.isCached(item.uri)) {

                if (isDownloadEnabled) {
                    // Add the download items if it isn't queued, being
                    // downloaded, downloaded, or playing.
                    canDownload = (audioCacheService != null) &&
                            ((status = audioCacheService.getStatus(item.uri)) !=
                                    CacheItem.CacheState.QUEUED) &&
                            (status != CacheItem.CacheState.DOWNLOADING) &&
                            (status != CacheItem.CacheState.DOWNLOADED) &&
                            (status != CacheItem.CacheState.PLAYING);
                    if (canDownload) {
                        // Add the item for immediate download and play if it
                        // isn't streaming.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(DOWNLOAD_AND_PLAY,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(DOWNLOAD, position, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }

                // Is it being downloaded? If so, add a stop download item.
                boolean isDownloading =
                        (audioCacheService != null) &&
                                (audioCacheService.getStatus(item.uri) ==
                                        CacheItem.CacheState.DOWNLOADING);
                if (isDownloading) {
                    menu.add(STOP_DOWNLOAD, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }

                // Option: stream, unless it is already streaming, downloading,
                // downloaded, or playing.
                canDownload = (audioCacheService != null) &&
                        ((status = audioCacheService.getStatus(item.uri)) !=
                                CacheItem.CacheState.STREAMING) &&
                        (status != CacheItem.CacheState.DOWNLOADING) &&
                        (status != CacheItem.CacheState.DOWNLOADED) &&
                        (status != CacheItem.CacheState.PLAYING);
                if (canDownload) {
                    menu.add(STREAM, position, Menu.NONE,
                            R.string.audio_context_menu_stream);
                }

                // Option: pause.
                boolean isCurrent = false;
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    isCurrent = playlist.isCurrent(position);
                }
                // isCurrent can only be true when audioService is non-null, so these calls cannot
                // see a null service.
                if ((isCurrent) && (audioService.isPlaying())) {
                    menu.add(PAUSE, position, Menu.NONE,
                            R.string.audio_context_menu_pause);
                }

                // Option: stop if the file is playing.
                if ((isCurrent) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    menu.add(STOP, position, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(REWIND, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // Item is a local resource, file, or downloaded file.

                // What do we have?
                boolean isCurrent = false;
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    isCurrent = playlist.isCurrent(position);
                }

                // Uses the state stored in the playlist, which the manager receiver copies from
                // the service, not a fresh query of the player.
                AudioService.PlaybackState savedState = playlist.state;

                // Option: play if not currently playing.
                if ((!isCurrent) || (savedState != AudioService.PlaybackState.Playing)) {
                    menu.add(PLAY, position, Menu.NONE,
                            R.string.audio_context_menu_play);
                }

                if (isCurrent) {
                    // Option: pause.
                    if ((savedState == AudioService.PlaybackState.Playing) ||
                            (savedState == AudioService.PlaybackState.Preparing)) {
                        menu.add(PAUSE, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Option: stop if not in that state.
                    if (savedState != AudioService.PlaybackState.Stopped) {
                        menu.add(STOP, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(REWIND, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }

                // Option: delete if the file is downloaded.
                if ((item != null) && (audioCacheService.isCached(item.uri))) {
                    menu.add(DELETE, position, Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        } // ...service is not bound, so we do not show the menu items.

        // Share is added last, whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(SHARE_TEXT, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Broadcast receiver classes
    // -----------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent received) {
            String action = received.getAction();

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Downloading has finished or has started on a file.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = received.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = received.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    // See if the current playlist contains the item.
                    if ((playlist != null) && (playlist.indexOfUri(uri) != -1)) {
                        // Tell the user that the file was deleted.
                        Toast.makeText(Podcast19744.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                // One of the cache files was loaded.
                String filename = received.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (filename != null) {
                    // Only the two files selected in cacheConnection trigger a sync; loads of
                    // other cache files are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            // Format of filename: {activityId}_cache.dat
                            filename.equals("Podcast19744_cache.dat")) {
                        // Sync up the playlist with the loaded cache file.
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String error = received.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0)) {
                    Toast.makeText(Podcast19744.this, error,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this same playlist; broadcasts
     * about any other playlist are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent received) {
            String action = received.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // The service is not playing our playlist.
                return;
            }

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                received.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                received.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

                // Refresh the visible rows since they display playback state icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated only when the seek bar exists, so after onStop nulls
                // seekBar, position broadcasts change nothing.
                if (seekBar != null) {
                    int pos = received.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(pos));
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                String error = received.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Player errors replace the status line in the title view.
                    setStatusText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when the sound was set.
            } else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
                // Nothing is shown when setting the sound failed.
            }
        }
    }

    /**
     * Applies the playlist manager's results: LOADED and EXPANDED both merge the new playlist with
     * the service's, NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the
     * progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent received) {
            String action = received.getAction();

            if ("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: it is true when the service
                // exists and either holds no playlist or holds the same one as the old field.
                boolean serviceWasPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The new playlist always starts with repeat off and with the mode from
                // currentShuffleMode.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast19744_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    if ((audioService != null) && (playlist != null)) {
                        boolean serviceKeepsOwnList = false;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            // Make sure our playlist is completely loaded.
                            Playlist.ensureInitialized();

                            // An equal playlist needs no merge; the same playlist with different
                            // contents takes the service's position; a different playlist leaves
                            // the service alone.
                            if (!serviceList.isEqualTo(playlist)) {
                                if (serviceList.isSamePlaylist(playlist)) {
                                    // Take the track index from the service.
                                    int serviceTrackIndex = serviceList.getCurrentIndex();

                                    // Now see if the current tracks are the same
                                    // and the list track is valid.
                                    if ((serviceTrackIndex == -1) ||
                                            (!AudioItem.areSame(playlist.getItem(serviceTrackIndex),
                                                    audioService.getCurrentItem()))) {
                                        // Take the item from the audioService
                                        // instead and look it up in the new
                                        // playlist.
                                        AudioItem service_current_item =
                                                audioService.getCurrentItem();
                                        if (service_current_item != null) {
                                            serviceTrackIndex = playlist.indexOf(service_current_item);
                                            if (serviceTrackIndex == -1) {
                                                serviceTrackIndex = playlist.indexOfUri(service_current_item.uri);
                                            }
                                        } else {
                                            serviceTrackIndex = -1;
                                        }
                                    }

                                    // If the current track index is valid, set our
                                    // new playlist to use it.
                                    if (playlist.isValidIndex(serviceTrackIndex)) {
                                        playlist.setCurrentIndex(serviceTrackIndex);
                                    }
                                } else {
                                    // The service is playing a different
                                    // playlist; leave it alone.
                                    serviceKeepsOwnList = true;
                                }
                            }

                            if (!serviceKeepsOwnList) {
                                // Copies the player's state into the playlist, where
                                // onCreateEpisodeMenu reads it.
                                playlist.state = audioService.getPlaybackState();
                            }
                        }
                        if (!serviceKeepsOwnList) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    setupAdapter();

                    // This is a new one. Save it.
                    savePlaylist();

                    // This also assigns the playlist when the service held none before the load.
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // It is not there. Time to expand.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // It expanded. Load in the new one.
                boolean serviceWasPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast19744_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    if ((audioService != null) && (playlist != null)) {
                        boolean serviceKeepsOwnList = false;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            // Make sure our playlist is completely loaded.
                            Playlist.ensureInitialized();

                            if (!serviceList.isEqualTo(playlist)) {
                                if (serviceList.isSamePlaylist(playlist)) {
                                    // Take the track index from the service.
                                    int serviceTrackIndex = serviceList.getCurrentIndex();

                                    // Now see if the current tracks are the same
                                    // and the list track is valid.
                                    if ((serviceTrackIndex == -1) ||
                                            (!AudioItem.areSame(playlist.getItem(serviceTrackIndex),
                                                    audioService.getCurrentItem()))) {
                                        // Take the item from the audioService
                                        // instead and look it up in the new
                                        // playlist.
                                        AudioItem service_current_item =
                                                audioService.getCurrentItem();
                                        if (service_current_item != null) {
                                            serviceTrackIndex = playlist.indexOf(service_current_item);
                                            if (serviceTrackIndex == -1) {
                                                serviceTrackIndex = playlist.indexOfUri(service_current_item.uri);
                                            }
                                        } else {
                                            serviceTrackIndex = -1;
                                        }
                                    }

                                    // If the current track index is valid, set our
                                    // new playlist to use it.
                                    if (playlist.isValidIndex(serviceTrackIndex)) {
                                        playlist.setCurrentIndex(serviceTrackIndex);
                                    }
                                } else {
                                    // The service is playing a different
                                    // playlist; leave it alone.
                                    serviceKeepsOwnList = true;
                                }
                            }

                            if (!serviceKeepsOwnList) {
                                playlist.state = audioService.getPlaybackState();
                            }
                        }
                        if (!serviceKeepsOwnList) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    setupAdapter();

                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden whether or not a new playlist was available.
                hideProgress();
            } else if ("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore it.
            } else if ("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = received.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Background task classes
    // -----------------------------------------------------------------------------------------

    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(Object... args) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast19744.this.playlist;
            AudioService audioService = Podcast19744.this.audioService;
            boolean resync = false;
            final AudioCacheService audioCacheService = Podcast19744.this.audioCacheService;

            // With no playlist or no cache service there is nothing to compare, so it returns
            // false.
            if ((playlist == null) || (audioCacheService == null)) {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
                return resync;
            }

            // When the cache is unavailable, every on-disk check below fails, so pinned items are
            // unpinned and downloaded items are reset to NONE.
            boolean keepFiles = NetworkPolicy.isCacheAvailable();
            boolean allowQueue = NetworkPolicy.isDownloadAllowed();

            // Loop through the playlist looking for cached items and make
            // their cache state match the files on disk and the player.
            AudioItem runningItem = AudioItem.empty();
            boolean isPlayingAudioPlaylist = false;
            boolean hasService = (audioService != null);
            if (hasService) {
                isPlayingAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlayingAudioPlaylist) {
                    runningItem = audioService.getCurrentItem();
                }
            }
            int size = playlist.size();
            // Checks isCancelled on each pass, so that onStop's cancel ends the scan early.
            for (int ii = 0; ((ii < size) && (!isCancelled())); ii++) {
                AudioItem item = playlist.getItem(ii);
                if (item == null) {
                    continue;
                }

                String uri = item.uri;
                boolean isCurrent = hasService && (item.isSameAs(runningItem));
                if (audioCacheService.contains(uri)) {
                    // Check the state.
                    CacheItem cacheItem = audioCacheService.getItem(uri);
                    boolean onDisk;

                    // A pinned entry whose file is missing loses its pin; a DOWNLOADED entry is
                    // pinned if its file exists and reset to NONE if not.
                    if (cacheItem.pinned) {
                        // Clear the pin if the file is not present.
                        onDisk = (keepFiles) &&
                                (audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                        if (!onDisk) {
                            audioCacheService.setPinned(uri, false);
                            resync = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        onDisk = (keepFiles) &&
                                (audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                        if (onDisk) {
                            audioCacheService.setPinned(uri, true);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        resync = true;
                    }

                    // While the service is bound, queued items are downloaded if the network
                    // policy allows it, and a PLAYING or STREAMING mark on anything other than the
                    // current track becomes STOPPED.
                    if (hasService) {
                        // May also need download.
                        CacheItem.CacheState state = cacheItem.state;
                        if ((allowQueue) &&
                                (state == CacheItem.CacheState.QUEUED)) {
                            if ((item.isRemote()) && (!item.type.isLiveStream())) {
                                audioCacheService.download(item.uri, false);
                            }
                        } else if (((state == CacheItem.CacheState.PLAYING) ||
                                (state == CacheItem.CacheState.STREAMING)) &&
                                ((!isPlayingAudioPlaylist) || (!isCurrent))) {
                            // Marked as playing but not the track being played.
                            audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            resync = true;
                        }
                    }
                }

                // The current track's cache state follows the player: STREAMING or PLAYING while
                // playing, PAUSED while paused, and otherwise left as it is.
                if ((isPlayingAudioPlaylist) && (isCurrent)) {
                    if (audioService.isPlaying()) {
                        if (audioService.isStreaming()) {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        resync = true;
                    } else if (audioService.isPaused()) {
                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        resync = true;
                    }
                }
            }

            return resync;
        }

        @Override
        protected final void onPostExecute(Object resync) {
            // Refreshes only when the task finished uncancelled, something changed and the list
            // still exists.
            if ((!isCancelled()) && ((Boolean) resync) &&
                    (recyclerView != null)) {
                // Something changed. Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { /* nothing to do */ }
    }

    // -----------------------------------------------------------------------------------------
    // Helper methods
    // -----------------------------------------------------------------------------------------

    /**
     * Returns an {@link PendingIntent} for creating a play service intent.
     *
     * @param activity          hosting activity for the intent
     * @param playlist          the playlist containing the item to play
     * @param trackIndex        the index of the track to play within the playlist
     * @param notificationTitle the title of the notification if applicable
     * @param requestCode       the request code to use for the intent
     * @return the generated intent
     */
    static PendingIntent createPlayPendingIntent(Context activity, Playlist playlist,
                                                 int trackIndex, String notificationTitle,
                                                 int requestCode) {
        // Request code 0 is not used here; the caller supplies a fresh code so that each
        // PendingIntent stays separate.
        Intent intent = createPlayIntent(activity, playlist, trackIndex, notificationTitle);
        return PendingIntent.getService(activity, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent with the track index, the player type, the playlist id when a
     * playlist is given, the manager prefix, an optional title, and a PendingIntent that loads
     * Podcast19744_playlist.json through the manager.
     */
    private static Intent createPlayIntent(Context activity, Playlist playlist,
                                           int trackIndex, String notificationTitle) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, activity,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast19744_PlaylistManager.getActionPrefix());
        if ((notificationTitle != null) && (!notificationTitle.isEmpty())) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", notificationTitle);
        }
        Intent loadIntent = Podcast19744_PlaylistManager.createLoadIntent(activity, "Podcast19744_playlist.json");
        // A new request code is taken for the load intent, so one play request uses two codes.
        PendingIntent pendingIntent = PendingIntent.getService(activity,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Formats share text as the title, then in parentheses whichever of album, artist and date are
     * present, then the uri; for example, title "Ep 5" with artist A and no album gives "Ep 5 (A,
     * <date>) <uri>". With no title it uses the uri alone, and the result is wrapped in the
     * listening_to string.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                title = item.title;
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showDate = ((date != null) && (date.length() > 0));
                if (showAlbum || showArtist || showDate) {
                    title += " (";
                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showDate) {
                            // The date string is parsed by DateParser and then formatted as an
                            // abbreviated date for the device locale.
                            Date releaseDate = DateParser.parse(date);
                            title += ", " +
                                    DateUtils.formatDateTime(this,
                                            releaseDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (showArtist) {
                        title += artist;
                        if (showDate) {
                            Date releaseDate = DateParser.parse(date);
                            title += ", " +
                                    DateUtils.formatDateTime(this,
                                            releaseDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (showDate) {
                        Date releaseDate = DateParser.parse(date);
                        title +=
                                DateUtils.formatDateTime(this,
                                        releaseDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // Append the link to the track.
                title = ((title.length() > 0) ? (title + " ") : title) + item.uri;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Records the pending action, then either runs it at once (permission already granted),
     * explains first (a rationale is due), or asks the system directly; the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int pendingType, int pendingIndex) {
        pendingPermissionType = pendingType;
        pendingItemIndex = pendingIndex;

        // Verify that the user has the storage permission.
        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission yet. If we can show a rationale, we
            // will see what the user says.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Go ask for it. We just showed them the message.
                                        ActivityCompat.requestPermissions(Podcast19744.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // We can't show a dialog for this so simply ask for the
                // permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
            }
        } else {
            // We already have permission. Run the actual action.
            switch (pendingPermissionType) {
                case RINGTONE:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after running, so that a later permission result cannot repeat the action.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts a LOAD request; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask the playlist manager to load the saved playlist.
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.action.LOAD", null,
                this, Podcast19744_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19744_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Clears the task fields at once, so that the fetch listener cannot deliver a second result,
     * then builds the dialog text on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The track info dialog is shown from the handler.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Kill the "in progress" dialog.
                                 removeDialog(DIALOG_GET_TRACK_INFO);

                                 // The empty check compares by reference with StreamInfo.empty(),
                                 // so only that shared instance counts as no info.
                                 if ((info != null) &&
                                         (info != StreamInfo.empty())) {
                                     // Title with the stream description.
                                     String lineSeparator = System.getProperty("line.separator");
                                     // A non-empty song title is added under the item title after
                                     // a blank line; for example, item "Radio" with song "S" gives
                                     // "Radio", two separators, then "S".
                                     trackInfoTitle =
                                             (info.getSongTitle().length() > 0) ?
                                                     (item.title + lineSeparator + lineSeparator +
                                                             info.getSongTitle()) :
                                                     item.title;

                                     // Line 4: shoutcast information.
                                     trackInfoShoutcast = getString(info.status != 0 ?
                                             R.string.metadata_status_online :
                                             R.string.metadata_status_offline).
                                             concat(lineSeparator).
                                             concat(getString(R.string.metadata_current_listeners,
                                                     info.currentListeners,
                                                     info.uniqueListeners)).concat(lineSeparator).
                                             concat(getString(R.string.metadata_peak_listeners,
                                                     info.peakListeners)).concat(lineSeparator).
                                             concat(getString(R.string.metadata_max_listeners,
                                                     info.maxListeners)).concat(lineSeparator).
                                             concat(getString(R.string.metadata_bitrate,
                                                     info.bitrate));
                                 } else {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 // Line 1: artist. Line 2: album name. Line 3: year.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 // Line 5: description.
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;

                                 // Mark the dialog active.
                                 showingTrackInfo = true;

                                 showDialog(DIALOG_TRACK_INFO);

                                 isNewHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE" in the SoundBoardActivity preferences file; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the shared Toast on first use and then only swaps its text; null or empty text shows
     * nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by whichButton, while
     * dismissing the dialog goes to cancelCallback.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveButtonCallback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, positiveButtonCallback).
                setNegativeButton(android.R.string.cancel, positiveButtonCallback).
                setOnCancelListener(cancelCallback).
                create().show();
    }

    /**
     * A null URL counts as not new, so the remote fetch is never started for it.
     */
    private boolean isNewHtml(String urlString) {
        // Used while getting stream information.
        return (urlString != null) && (!urlString.equals(lastBadHtml));
    }

    /**
     * On OK it opens the system screen that manages write-settings access for this package, with
     * request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int pendingType,
                                                int pendingIndex) {
        pendingPermissionType = pendingType;
        pendingItemIndex = pendingIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Go ask for it. We just showed them the message.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                Uri uri = Uri.parse("package:com.mivorio.dev430593.app578365");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * statusText is stored even when the view cannot be found, so that it is still saved and
     * restored.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the current index, then starts the service's play action, resuming from the cache's
     * saved progress when it is 0 or more; the track must be in the adapter and the service must
     * exist, or nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // Look the title view up again next time.
            titleView = null;

            // Binds again if playback was started while unbound; serviceBinding is set first so
            // that onStart does not bind a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsSound(int itemIndex, int soundType) {
        // Needs external storage. Live streams cannot become sounds. A ringtone also
        // needs a phone radio, while notification and alarm sounds do not.
        if (isExternalStorageMounted()) {
            boolean canSetRingtones = isCellularPhone();

            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    track = playlist.getItem(itemIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if ((canSetRingtones) ||
                            (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        // The service receives the track, the playlist folder and the sound type,
                        // and reports back through SetRingtoneService broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * True only when the service and the playlist both exist and the service holds this same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean matches = ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
        return matches;
    }

    /**
     * Before API 23 (M) there is no separate write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }

    /**
     * A missing telephony manager counts as cellular; only PHONE_TYPE_NONE gives false.
     */
    private boolean isCellularPhone() {
        boolean cellular = false;

        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            cellular = true;
        }

        return cellular;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Expands the refresh item's action view as a progress display, or when the menu is not built
     * yet sets progressWhenReady so that onCreateOptionsMenu shows it later.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so that a later menu rebuild does not show the progress
     * again.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Returns "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist that has this screen's name and modes, then sends
     * EXPAND with the four resource array ids, the JSON file name and save-after-expanding;
     * progress stays until PLAYLIST_EXPANDED or an expansion error.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast19744_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast19744/podcast_playlist_31";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19744_Episode";
        Podcast19744_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19744_track_files);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19744_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19744_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19744_track_types);

        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19744_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Kick off the service.
        startService(intent);

        // Show progress until the playlist has been expanded.
        showProgress();
    }

    /**
     * Creates the adapter on first call and updates it afterwards, restores the saved scroll row,
     * and handles any auto play request.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast19744));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        // Apply last known scroll position.
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // A requested track starts only if the service is stopped, or paused on a different
                // playlist. The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    // Auto play requested by caller.
                    boolean matches =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!matches))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // There is no track index in the intent; start the
                    // first track in the list.
                    boolean matches =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!matches))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * With no saved row it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int row = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(row);
            }
        }
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state name and current index; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    // Save the playback state and the current track.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist over through the manager's static holder before sending SAVE; the
     * PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.action.SAVE", null,
                this, Podcast19744_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19744_playlist.json");
        Podcast19744_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
