/*
 * Shows a list of podcast episodes held in a Playlist and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. On creation the playlist is either
 * built in memory from resource arrays or requested from the playlist manager service, which
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, hands to
 * the audio service and shows in the RecyclerView adapter. onStart binds both services and
 * registers the broadcast receivers, and onStop saves state, cancels the background cache sync,
 * unbinds and unregisters them in turn. CacheSyncTask reconciles cache entries with the playlist
 * and the player whenever a service connects or a cache file loads. Context menu and toolbar
 * actions route into playTrack, cache service requests, share intents, the track info dialogs and
 * a ringtone flow that stores its pending request across permission prompts.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport buttons and as the adapter's callback for episode
 * taps and per-row context menus, so every user action on the list arrives through methods of this
 * one activity.
 */
public class Podcast23747 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Player type written into AudioService.playerType and into PLAYER_TYPE extras whenever this
     * screen hands the service a playlist or a play command.
     */
    private static final int PLAYER_TYPE_PODCAST = 2;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a stored ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingConfig;
    private SeekBar seekBar;
    private int savedSeekPosition = -536870913, savedDuration = -536870913;
    /**
     * audioServiceStarting is set when bindService is called and audioServiceBound once the
     * connection arrives; onStop unbinds when either is set, so a bind that has not yet connected
     * is still released.
     */
    private boolean audioServiceBound = false, audioServiceStarting = false;
    /**
     * Same started/bound pair as for the audio service, applied to the cache service connection.
     */
    private boolean cacheBound, cacheStarting;
    /**
     * Gate the ringtone, notification and alarm context actions in onContextItemSelected; while a
     * flag is false the matching item is consumed without doing anything.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    /**
     * shareEnabled decides whether rows get a share menu item and whether that item acts;
     * shareMenuVisible decides whether the toolbar share action is pinned or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareEnabled = true, shareMenuVisible = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Toggled by timeBlinker on each run, so successive runs alternate between showing and hiding
     * the current-time view.
     */
    private boolean currentTimeVisible = false;
    private TextView currentTimeView, trackTitleView;
    /**
     * Static, so it applies to every instance; while false onCreateEpisodeMenu offers no download
     * items for remote episodes.
     */
    private static boolean cacheDownloadEnabled = false;
    /**
     * Static helper shared by all instances and consulted only through isParentReachable.
     */
    private static MivorioActivity.NavigationChecker sharedHelper = new MivorioActivity.NavigationChecker();
    /**
     * Last text written to the track title view; saved in the instance state and written back in
     * onCreate so an error or status line survives rotation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Created with the activity on the main thread; task and listener callbacks post their dialog
     * and view work through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * Stays -1 unless onCreate can read the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * When false onCreateOptionsMenu removes the refresh action; onCreate sets it for playlists
     * that are expanded by the manager service.
     */
    private boolean needsRefreshAction;
    /**
     * Records that refresh progress was requested while no refresh menu item existed yet, so
     * onCreateOptionsMenu can show it once the item is inflated.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays call for expansion; then the playlist comes from the manager
     * service, is saved in onStop if not yet saved and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service are known; onCreate
     * resets it to false.
     */
    private boolean playFirstPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected and updateAdapter first sees both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * Text shown in the track info dialog; filled by fetchTrackInfo or the metadata listener, read
     * by onPrepareDialog and carried across recreation through the instance state.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoShoutcast;
    String trackInfoYear, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, saved in onSaveInstanceState and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while the progress dialog waits, and saved as
     * GettingTrackInfo so onCreate knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * -1 until onCreate fills it from ActivityHelper.getActivityIndex; passed to
     * ActivityHelper.getActivityTitle when share text falls back to the screen title.
     */
    int accentColor = -1;
    /**
     * Overwritten from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode; each call sets new text on it and shows it again instead
     * of creating another toast.
     */
    private Toast statusToast = null;

    /* Playlist object persisted by the playlist manager */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask pendingTask;

    /**
     * Each run shows the current-time view when the flag is set and hides it otherwise, then flips
     * the flag, producing a blink when the Blinker repeats it.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (currentTimeVisible) ? View.VISIBLE: View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and clock, then reposts itself after 1000 ms
     * only while the service reports playing; once playback stops the chain ends and something
     * must post it again. For example a position of 65000 ms becomes the text produced by
     * FormatUtils.formatDurationMillis(65000).
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int currentPosition = audioService.getPosition();
                // -1 from getPosition means no position; the bar is still given -1 and the
                // clock shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    // The clock view is looked up lazily because onStop clears view references and
                    // the layout may not be ready on the first run.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    long sleepTime = 1000;
                    seekBar.postDelayed(progressUpdater, sleepTime);
                }
            }
        }
    };

    /**
     * Receives the cache service through a WeakBinder, selects and preloads the cache files, gives
     * the service to the adapter so rows can show download state, then starts a cache sync now
     * that both inputs may be present.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            WeakBinder weakBinder = (WeakBinder) binder;
            audioCacheService = (AudioCacheService) weakBinder.reference.get();
            cacheBound = true;
            // The same two calls run in onStart when the service is already bound, so the cache
            // file selection is repeated on each start of the screen.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23747_cache.dat");
            // If the audio service already plays this same playlist, it is marked active again so
            // it treats this screen as its controller.
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(audioCacheService);
            // Syncs are also started from the audio connection and from the cache LOADED
            // broadcast, so a sync runs after whichever service binds last.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the pending task and detaches the service from the adapter so rows stop
            // querying a service that is gone.
            cacheBound = false;
            pendingTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService((LoadTask) null);
        }
    };

    /**
     * Receives the audio service and reconciles playlists: with no or an empty service playlist
     * ours is handed over; with the same playlist the service's instance is adopted so its current
     * index and state are kept; with a different non-empty playlist the service is left alone.
     * Pending auto-play requests run afterwards.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            WeakBinder weakBinder = (WeakBinder) binder;
            audioService = (AudioService) weakBinder.reference.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as none, so a service that has nothing
                // queued takes this screen's playlist.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Adopt the service's playlist when it matches ours.
                    playlist = currentPlaylist;
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }
                // A sync here also covers the case where the cache service connected first and
                // found no audio service yet.
                startCacheSync();
                // autoPlayTrack wins over playFirstPending and both are cleared afterwards;
                // playTrack finds its item through the adapter, so without an adapter nothing
                // starts but the request is still cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, since the go-to-current-track item depends on
            // the service that just arrived.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Opens the episode screen for a row; negative positions are ignored. The playlist is placed
     * in the playlist manager's static slot before launch so the episode screen reads the same
     * instance, and CLEAR_TOP reuses an existing episode screen in the back stack.
     */
    @Override
    public final void onEpisodeClick(int position) {

        if (position < 0)
            return;

        Intent intent;
        intent = new Intent(this, Podcast23747_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast23747_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen starts only after the interstitial ad flow hands control to the
        // IntentLauncher.
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the list view, restores dialog and refresh state from a saved bundle, then obtains
     * the playlist in one of three ways: a load request to the manager service, an in-memory build
     * from resources, or waiting on a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast23747_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once per instance because accentColor starts at -1.
        if (accentColor == -1)
            accentColor = ActivityHelper.getActivityIndex(this);
        boolean gettingTrackInfo = false;

        // Dialog state
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status line back into the track title view.
            if (statusText != null)
                showStatusText(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after rotation autoPlayTrack stays -1 so a
        // track the user already started is not restarted.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager service is already loading, its broadcast will deliver the playlist, so
        // neither a new load nor a local build is started here.
        if (!Podcast23747_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23747_track_types,
                    R.array.Podcast23747_track_files);
            // Accept a saved playlist up to a day old, unless track info is being restored.
            if (playlistExpandable) {
                boolean restoringTrackInfo = showingTrackInfo
                        || gettingTrackInfo;
                needsRefreshAction = true;
                // 86400000L is 24 × 60 × 60 × 1000 ms; a max age of 0 is passed when track info is
                // being restored.
                loadPlaylist(restoringTrackInfo ? 0 : 86400000L);
            } else {
                // For a non-expandable playlist the whole list comes from the resource arrays;
                // onStop saves only expandable playlists, so this one is rebuilt on each creation.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast23747/podcast_playlist_36";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast23747_track_files,
                        R.array.Podcast23747_track_titles,
                        R.array.Podcast23747_track_descriptions,
                        R.array.Podcast23747_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23747_Episode";
                playlist = trackBuilder.build();
                // Attaches the adapter immediately because no broadcast will arrive for a locally
                // built playlist.
                updateAdapter();
            }
        } else {
            // Only on a fresh start; on recreation the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23747_track_types,
                        R.array.Podcast23747_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // showRefreshProgress only sets a flag here, because the options menu has not been
            // created yet.
            if (Podcast23747_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
        @SuppressWarnings("deprecation")
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Creates the adapter on first use and later swaps in the current playlist and cache service,
     * restores the saved scroll row, then serves any pending auto-play. A pending request plays
     * only when the service is stopped or is paused on another playlist; for example with
     * autoPlayTrack 3 while the service is paused on this playlist, the request is dropped without
     * playing.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast23747);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheService(audioCacheService);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            } else
                return;
            playFirstPending = false;
        }
    }

    /**
     * order starts as SEQUENTIAL, so the fallback chain that consults the playlist and then the
     * service runs only when that value is null; as written the method yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Repeat mode applied to every playlist delivered by the manager service.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the first fully visible row stored under listIndex in the activity's private
     * preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists; commit writes synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, and that is stored as row 0.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when both objects exist and the service's playlist is the same playlist as this
     * screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Records the text even when the title view cannot be found, so it can still be saved and
     * shown later.
     */
    private void showStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Each call starts a new task and keeps only the latest one in cacheSyncTask, which is what
     * onStop cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    /**
     * Called from CacheSyncTask on its worker thread; reads the service field once into a local,
     * and yields false with no service or an empty name rather than probing a path.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getFilePath(fileName)).exists();
    }

    /* Permission request awaiting the user's response, with the item it applies to. */
    private int pendingRequestCode = -1, pendingItemId = -1;

    /**
     * Asks the manager service to read the playlist JSON if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts a full expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.action.LOAD", null, this,
                Podcast23747_PlaylistManager.class);
        load.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23747_playlist.json");
        load.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings page for this
     * package; onActivityResult with REQUEST_WRITE_SETTINGS continues the request when access was
     * granted. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = pendingItemId = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = pendingItemId = -1;
                    }
                });
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler so it runs on the
     * handler's thread whichever thread delivered the result. The title is the item title, and for
     * a queried stream the song title and listener statistics are added.
     */
    private void fetchTrackInfo(final AudioItem item, final StreamInfo result) {

        // Hold refs so we can follow rotations
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog before the info dialog replaces
                    // it.
                    removeDialog(GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    // StreamInfo.empty() marks a stream that was not queried, and the listener
                    // section stays empty.
                    if ((result != null) && (result != StreamInfo.empty())) {
                        String nl = System.getProperty("line.separator");
                        String shoutcastTitle = result.getSongTitle();
                        // The song title is appended after a blank line; for item title "Show" and
                        // song "Song" the dialog title becomes "Show", two line separators, then
                        // "Song".
                        if (shoutcastTitle.length() > 0)
                            trackInfoTitle += nl + nl + shoutcastTitle;
                        // A status of 0 selects the offline string and any other value the online
                        // one, followed by one line each for current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString(((result.status == 0) ?
                                R.string.metadata_status_offline : R.string.metadata_status_online)) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else
                        trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the pending request, then either asks for storage permission, with a rationale dialog
     * first when the platform advises one, or acts at once when it is already granted. A
     * permission answer comes back through onRequestPermissionsResult keyed by the same request
     * code.
     */
    private void requestRingtonePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode as it is when the button is
                                        // pressed, which is the code stored when the dialog
                                        // opened.
                                        ActivityCompat.requestPermissions(Podcast23747.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestCode = pendingItemId = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request codes are the CONTEXT_MENU_* constants, each mapped to its
            // RingtoneManager type; the pending pair is cleared since nothing is left waiting.
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ids for the managed dialogs shown with showDialog and discarded with removeDialog.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    /**
     * Uri of the last live stream whose info was fetched remotely; written from the download
     * listener, hence volatile. A second request for the same stream skips the network query, and
     * the value is saved across recreation.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri yields false, which sends
     * live streams straight to the empty-info path.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Creates each managed dialog once per id; the content is filled later in onPrepareDialog,
     * which runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState need its child views.
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // reopened after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancellation only acts while a task is running; afterwards the dialog is
                        // removed so it is not restored later.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the
     * lookup that will later fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO) {
            // When showingTrackInfo is false the dialog keeps whatever content it had.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section here and below (artist, album, year, listener data, description)
                // shows its heading, divider and text only when its text is non-empty; otherwise
                // all three are GONE so they take no space.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; scrolling earlier could not reach the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO) {
            // The progress dialog's preparation is what starts the lookup, so pendingTrackItem
            // must be set before showDialog(GETTING_TRACK_INFO).
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showStatusText(getString(R.string.no_track));
                        }
                    });
                return;
            }
            // Live streams get a remote status query only when the uri differs from lastBadHtml; a
            // repeat request for the same stream shows the dialog with an empty listener section.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    pendingTrackItem = item;
                    RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                // Recorded before the dialog is built so a repeat request for this
                                // stream skips the query.
                                lastBadHtml = item.uri;
                                fetchTrackInfo(item, result);
                            }
                            @Override
                            public void onError(String url, int code) {
                                // On error the progress dialog is removed and no info dialog is
                                // shown.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                        }
                                    });
                            }
                        };
                    RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    fetchTrackInfo(item, StreamInfo.empty());
                }
                return;
            }
            // Non-live items are read by a metadata task that reports through this listener.
            pendingTrackItem = item;
            TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO);
                                    showingTrackInfo = true;
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    // When the task returns no result, album, artist and year fall
                                    // back to the item's own fields.
                                    trackInfoAlbum = (result != null) ? result.album : item.album;
                                    trackInfoArtist = (result != null) ? result.artist : item.artist;
                                    trackInfoYear = (result != null) ? result.year : item.year;
                                    showDialog(TRACK_INFO);
                                    showStatusText(item.uri);
                                }
                            });
                        }
                    }
                    // A cancelled task clears the lookup state and removes the progress dialog
                    // without showing info.
                    public void onCancel() {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO);
                                }
                            });
                    }
                };
            // Bundled assets are opened through the asset manager, with the playlist folder
            // prefixed; folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". If openFd throws,
            // the progress dialog is removed and the uri is shown as status.
            if (item.isAsset()) {
                AssetMetadataTask rawTask = new AssetMetadataTask(listener);
                trackInfoTask = rawTask;
                try {
                    String uri = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    if ((folder != null) && !"".equals(folder))
                        uri = folder + "/" + uri;
                    AssetFileDescriptor afd = getAssets().openFd(uri);
                    rawTask.execute(afd);
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO);
                                showStatusText(item.uri);
                            }
                        });
                }
                return;
            }
            // Any other item is read from its uri by a network metadata task.
            StreamMetadataTask urlTask = new StreamMetadataTask(listener);
            trackInfoTask = urlTask;
            String uri = item.uri;
            urlTask.execute(uri);
        }
    }

    /**
     * The go-to-current-track item is visible only when the service is playing this playlist and
     * the playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = ((playlist != null) && (audioService != null));
            if (visible) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                visible = (playingThisPlaylist && (currentTrack != -1));
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the lookup item, the dialog flag and text, refresh state and status line under the
     * keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ((scrollView != null)) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshInProgress is stored under StartProgressWhenActionReady and restored into the
        // same field.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only expandable playlists react: an EXPANDED status leads to a fresh expansion, a SAVED
     * status reloads the saved file if it is at most a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast23747_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L); // 1 day
        }
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * broadcast receivers; the flags and null checks keep repeated starts from binding or
     * registering twice, matching the resets in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent svcIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this,
                                            AudioService.class);
            svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT is combined with BIND_AUTO_CREATE.
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                                            getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            int bindFlags = Context.BIND_IMPORTANT;
            bindFlags |= Context.BIND_AUTO_CREATE;
            bindService(cacheIntent, cacheServiceConnection, bindFlags);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23747_cache.dat");
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, iFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
     * in the named preferences even without a service, and shows statusString in the shared toast
     * when it is non-empty; a null string shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusString) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // Set even if there's no service yet. We want it to stick.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((statusString != null) && (statusString.length() > 0)) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(statusString);
                statusToast.show();
            }
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(
                        String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Checks in order: external storage, a playlist, a valid index, then rejects live streams and
     * phone ringtones on devices without telephony; otherwise SetRingtoneService does the work,
     * and its outcome comes back as a broadcast to SetRingtoneReceiver. Each failure shows a long
     * toast.
     */
    private void setAsRingtone(int id, int which) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(this, getString(R.string.unable_to_set_live_stream,
                                                ringtoneTypeName(which)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && (which == RingtoneManager.TYPE_RINGTONE)) {
                        Toast
                                .makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast
                    .makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                    ringtoneTypeName(which)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE, as on
     * devices without a radio, yields false.
     */
    private boolean hasPhoneService() {
        Object service = getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) service;
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds a PLAY command for AudioService with the track index, player type, playlist id,
     * manager action prefix and optional title, plus a PendingIntent the service can fire to
     * reload the playlist JSON. RequestCodes.next() gives that PendingIntent its own request code
     * so it is kept apart from others built for the same load intent.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position,
                                          String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast23747_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty())
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        Intent loadIntent = Podcast23747_PlaylistManager.createLoadIntent(context, "Podcast23747_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent,
                0);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Wraps the play command in a PendingIntent using the caller's request code, so a download can
     * start playback once it completes.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position,
                                                  String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, position, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Seeds the manager's static playlist with a track-less playlist carrying the name and modes,
     * then asks the manager to expand the four resource arrays and save the result to the JSON
     * file. The expanded playlist arrives as PLAYLIST_EXPANDED, and progress is shown until then.
     */
    private void refreshPlaylist() {
        Intent refresh = new Intent("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast23747_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast23747/podcast_playlist_36";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23747_Episode";
        Podcast23747_PlaylistManager.setCurrentPlaylist(builder.build());
        refresh.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast23747_track_files);
        refresh.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast23747_track_titles);
        refresh.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast23747_track_descriptions);
        refresh.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast23747_track_types);
        refresh.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23747_playlist.json");
        refresh.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refresh);
        showRefreshProgress();
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * startService.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.action.SAVE", null, this,
                Podcast23747_PlaylistManager.class);
        save.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23747_playlist.json");
        Podcast23747_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /* Hands the given playlist to the audio service, keeping its current track and player state. */
    private void adoptServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.ensureInitialized();
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentTrack = playerPlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSame(newPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                        } else
                            currentTrack = -1;
                    }
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // The playback state is copied even when no matching track was found.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
        }
    }

    /**
     * Makes position current, then, if both an adapter item and a service exist, hands the
     * playlist to the service and sends a play command. A saved cache progress of 0 or more is
     * passed as SEEK_TO, so 90000 resumes at 90 s; a negative value adds no extra.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
            }
            startService(intent);

            // Look the title view up again on next use.
            trackTitleView = null;

            // Binding with the same play intent brings the connection back after onStop dropped
            // it, so later controls reach the service.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist not yet saved, cancels the sync, unbinds the audio service,
     * detaches the cache service from the adapter, requests a cache save while the service
     * reference still exists, then unbinds the cache service, unregisters every receiver and drops
     * view references. Reordering the save after audioCacheService is nulled would lose the
     * reference it needs.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast23747_PlaylistManager.isSaved(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService((LoadTask) null);

        // Push cache changes out to disk.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarting) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarting = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels a running metadata task so its listener does not post dialog work for a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the row menu with the action as group id and the row position as item id, which
     * onContextItemSelected reads back. Remote episodes that are not cached get download, stream
     * and transport items; local or cached episodes get play, pause, stop, rewind and delete items
     * based on the playlist's stored state. Cache-dependent items need a bound cache service, and
     * share is offered without it.
     */
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int position) {

        // Gets the data for the pressed menu item
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                boolean remoteNotDownloaded = (item != null) && item.isRemote() &&
                        !item.isLocalFile() && !audioCacheService.isCached(item.uri);
                if (remoteNotDownloaded) {
                    // Download items need cacheDownloadEnabled and a state other than QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also hidden while
                    // the episode streams.
                    if (cacheDownloadEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheState state;
                        boolean canDownload = (audioCacheService != null) &&
                                ((state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED) &&
                                (state != CacheItem.CacheState.DOWNLOADING) &&
                                (state != CacheItem.CacheState.DOWNLOADED) &&
                                (state != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(CONTEXT_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            menu.add(CONTEXT_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean canCancelDownload = (audioCacheService != null) &&
                            (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (canCancelDownload)
                        menu.add(CONTEXT_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    String fileUri = item.uri;
                    CacheItem.CacheState fileState;
                    // Streaming is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null) &&
                            ((fileState = audioCacheService.getStatus(fileUri)) != CacheItem.CacheState.STREAMING) &&
                            (fileState != CacheItem.CacheState.DOWNLOADING) &&
                            (fileState != CacheItem.CacheState.DOWNLOADED) &&
                            (fileState != CacheItem.CacheState.PLAYING);
                    if (canStream)
                        menu.add(CONTEXT_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    // Pause appears only while playing, stop and rewind while playing or paused
                    // with a position past 0; for a track not in play, rewind appears when saved
                    // progress is above 0.
                    boolean isPlayingThisTrack = isPlayingThisPlaylist() && playlist.isCurrent(position);
                    if (isPlayingThisTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(CONTEXT_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(CONTEXT_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                } else {
                    // For local or cached episodes the playlist's stored state decides: play
                    // unless this track is Playing, pause while Playing or Preparing, stop unless
                    // Stopped.
                    boolean isPlayingThisTrack = isPlayingThisPlaylist() && playlist.isCurrent(position);
                    AudioService.PlaybackState playerState = playlist.state;
                    if (!isPlayingThisTrack || (playerState != AudioService.PlaybackState.Playing))
                        menu.add(CONTEXT_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    if (isPlayingThisTrack) {
                        if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing))
                            menu.add(CONTEXT_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        if (playerState != AudioService.PlaybackState.Stopped)
                            menu.add(CONTEXT_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(CONTEXT_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(CONTEXT_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    // Delete appears only for episodes present in the cache.
                    boolean canDelete = (item != null) && audioCacheService.isCached(item.uri);
                    if (canDelete)
                        menu.add(CONTEXT_DELETE, position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Yields "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23747_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Transport buttons. Play sends the playlist's current index, or 0 without a playlist.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * the playlist's cursor and redraw the rows, and nothing starts playing.
     */
    @Override
    public void onClick(View view) {

        if (view == null)
            return;
        if (view.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PODCAST;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast23747");
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast error = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    error.show();
                }
            }
        } else if (view.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else {
                    Toast error = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    error.show();
                }
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleOrder = getPlaybackOrder();
            String msg = null;
            if (shuffleOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleOrder = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleOrder = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // The next mode follows from the playlist's current mode, which counts as OFF when
            // there is no playlist.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime write-settings check, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Request codes are the CONTEXT_MENU_* constants used in requestRingtonePermission; a grant
     * acts on the item id stored before the request. The pending pair is cleared at the end of
     * every call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = pendingItemId = -1;
    }

    /**
     * consumed stays true for handled items; a false value lets the superclass handle the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        switch (item.getItemId()) {

            // The break inside the inner block skips the toast when the episode screen opens;
            // without a current track on this playlist the toast shows instead.
            case R.id.goto_current_track: {
                if ((playlist != null) && (audioService != null)) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (playingThisPlaylist && (position != -1)) {
                        Intent intent = new Intent(this, Podcast23747_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast23747_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast23747");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    consumed = false;
                break;
            // With an active service the text is the listening_to string around the now-playing
            // text, followed by the current item's uri; a now-playing text equal to no_track is
            // left out. Without an active service the playlist's current item is described, and an
            // empty result falls back to listening_to around the screen title.
            case R.id.share: {
                String of = "";
                if ((audioService != null) && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(getString(R.string.no_track)))
                        of = getString(R.string.listening_to, trackName);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (of.length() > 0)
                            of += " ";
                        of += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    of = describeTrack(playlist.getCurrentItem());
                if (of.length() == 0)
                    of = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));

                Intent share = new Intent(Intent.ACTION_SEND);
                String mimeType = "text/plain";
                share.setType(mimeType);
                share.putExtra(Intent.EXTRA_TEXT, of);
                startActivity(share);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                consumed = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only when
     * needsRefreshAction is set; a refresh requested before the menu existed shows its progress
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Group ids for row menu items; the ringtone, notification and alarm values are also reused as
     * permission request codes.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;

    /**
     * The item id is the row position set in onCreateEpisodeMenu; -1 and unknown groups go to the
     * superclass, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        final int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

            // Setting pendingTrackItem before showDialog matters because the progress dialog's
            // preparation starts the lookup for that item.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;

            // Write-settings access is checked first; once granted, requestRingtonePermission
            // checks storage access and then sets the sound.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(CONTEXT_MENU_RINGTONE, id);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, id);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(CONTEXT_MENU_NOTIFICATION, id);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, id);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(CONTEXT_MENU_ALARM, id);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, id);
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String messageText = describeTrack(audioItem);
                            if (messageText.length() == 0) {
                                String title = ActivityHelper.getActivityTitle(this, accentColor);
                                messageText = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            String mimeType = "text/plain";
                            intent.setType(mimeType);
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else
                            Toast
                                    .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                    } else
                        Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Only remote, non-live episodes. A play PendingIntent is handed to the cache service
            // so playback starts when the download finishes; without a bound service the same
            // request is sent as a DOWNLOAD command with AUTOPLAY extras.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this,
                                playlist, id, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent svcIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
                                startService(svcIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast23747");
                        } else
                            Toast
                                    .makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                    }
                }
                break;

            // Downloads without playing; without a bound service the request is sent as a DOWNLOAD
            // command with AUTOPLAY false.
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false);
                        else {
                            Intent svcIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
                break;

            case CONTEXT_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case CONTEXT_STREAM:
            case CONTEXT_PLAY:
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast23747");
                break;

            case CONTEXT_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(id);
                    if (isPlayingThisTrack) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(id);
                    if (isPlayingThisTrack) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the track in play the service seeks to 0 and the saved progress is reset; for
            // any other track only the saved progress is reset, which needs the cache service.
            // Rows are redrawn only when something was rewound.
            case CONTEXT_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(id);
                    if (isPlayingThisTrack) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file directly or, without a bound service, through a DELETE
            // command.
            case CONTEXT_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
                                                        getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds share text: the title, then album, artist and a formatted date in parentheses when
     * present, then the uri. For title "Ep 1" with only artist "Host", the text inside
     * listening_to is "Ep 1 (Host) " followed by the uri. Without a title only the uri is used, or
     * an empty string; a null item yields listening_to around an empty string.
     */
    private String describeTrack(AudioItem item) {

        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    Date date;
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear) {
                            // The year text goes through DateParser and its result is used
                            // directly as a Date.
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
            } else {
                title = item.uri;
                if ((title == null) || (title.length() <= 0))
                    title = "";
                else
                    title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Reacts to cache broadcasts: status changes and loads redraw the rows, deletions of this
     * playlist's files raise a toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                    playlist.indexOfUri(fromUri);
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast23747.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two cache files chosen in onStart trigger a new sync and redraw.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast23747_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if ((errorString != null) && (errorString.length() > 0)) {
                    Toast.makeText(Podcast23747.this, errorString, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this playlist, so another
     * screen's playback does not move this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist)
                return;
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // Applies the broadcast position to the seek bar and clock; a missing
                // SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(FormatUtils.formatDurationMillis(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorString != null)
                    showStatusText(errorString);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results: a loaded or expanded playlist replaces the current one, a missing
     * saved playlist starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // If the player is using this playlist, hand it the newly loaded one.
                boolean playThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle modes from the loaded file are overwritten with this screen's
                // defaults.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast23747_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // If the player is using this playlist, hand it the newly expanded one.
                boolean playThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast23747_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    updateAdapter();
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when no playlist arrived.
                hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.Podcast23747.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name the enum
                    // lacks; only ERROR_EXPANDING hides the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With a refresh menu item the action view expands now and the flag is cleared; without one
     * the flag is set so onCreateOptionsMenu can show progress once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else
            refreshInProgress = true;
    }

    /**
     * Clears the flag even when there is no menu item, so progress is not shown later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * On return from the write-settings screen a stored request continues only when access was
     * granted and both pending values are set; otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemId != -1))
                    requestRingtonePermission(pendingRequestCode, pendingItemId);
            } else
                pendingRequestCode = pendingItemId = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    /**
     * -1 means no color was found and the current toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int libBitmapTarget, int swatchIndex) {
        if (libBitmapTarget != -1)
            toolbarColor = libBitmapTarget;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Syncs the cache state with the playlist: clears entries whose files are gone,
     * resumes queued downloads, and marks the current track as playing, streaming,
     * paused or stopped.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast23747.this.playlist;
            AudioService audioService = Podcast23747.this.audioService;
            boolean updateNeeded = false;
            final AudioCacheService audioCacheService = Podcast23747.this.audioCacheService;

            if ((playlist != null) && (audioCacheService != null)) {
                // These two network policy results are read once per run and apply to every track.
                boolean cachedFilesOk = NetworkPolicy.isCacheAvailable();
                boolean downloadingOk = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so
                    // isSameAs matches no track here.
                    AudioItem activeAudioItem = playingThisPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfTracks = playlist.size();
                    // isCancelled is checked on each pass so onStop's cancel ends the loop early.
                    for (int trackIndex = 0; (trackIndex < numberOfTracks) && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean playingThisTrack = audioItem.isSameAs(activeAudioItem);
                            if (audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // A pinned entry is unpinned when the cache is unavailable or its
                                // file is gone; an unpinned DOWNLOADED entry is pinned when its
                                // file exists and reset to NONE when it does not.
                                if (cacheItem.pinned) {
                                    if (!(cachedFilesOk && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setPinned(fromUri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFilesOk && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued downloads resume only when downloading is allowed and the
                                // item is remote and not live.
                                if (downloadingOk && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    boolean canDownload = audioItem.isRemote() && !audioItem.type.isLiveStream();
                                    if (canDownload)
                                        audioCacheService.download(audioItem.uri, false);
                                } else if (((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                        (cacheItemState == CacheItem.CacheState.STREAMING)) &&
                                        (!playingThisPlaylist || !playingThisTrack)) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // Playlist status update
                            if (playingThisPlaylist && playingThisTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    int numberOfTracks = playlist.size();
                    for (int trackIndex = 0; (trackIndex < numberOfTracks) && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    // Entries that need no change continue past the updateNeeded
                                    // assignment below.
                                    if (cachedFilesOk && cachedFileExists(cacheItem.fileName))
                                        continue;
                                    audioCacheService.setPinned(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachedFilesOk && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            return updateNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the run changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object updateNeeded) {
            Boolean updated = (Boolean) updateNeeded;
            if (!isCancelled() && updated && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
