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

/**
 * Registers itself as click listener for the transport buttons and as the adapter's row-click and
 * row-menu listener, so the adapter calls back into onEpisodeClick and onCreateEpisodeMenu.
 */
public class Podcast23637 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; it is read only by
     * isParentReachable.
     */
    private static MivorioActivity.NavigationChecker activityHelper = new MivorioActivity.NavigationChecker();
    /**
     * This flag and the two after it gate the ringtone (group 1), alarm (group 3) and share (group
     * 4) actions in onContextItemSelected; while false those groups do nothing and return true.
     */
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * Static, so the value is shared by all instances; while false the "download" and "download
     * and play" entries are left out of a row's context menu.
     */
    private static boolean downloadMenuEnabled;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Chosen in onCreateOptionsMenu: true pins the share item to the toolbar with an icon, false
     * removes it from the menu.
     */
    private boolean shareVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * playlistExpandable says the playlist comes through the manager service instead of straight
     * from resources, and survives recreation through instance state; autoPlayPending asks for
     * track 0 to start once both the playlist and the player are ready.
     */
    private boolean playlistExpandable, autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means none, and
     * whichever of onServiceConnected or setupRecyclerAdapter plays it first resets it to -1 so it
     * plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu; refreshInProgress remembers a
     * refresh animation asked for before that menu item existed, so onCreateOptionsMenu can start
     * it later.
     */
    private boolean needRefreshAction, refreshInProgress;
    /**
     * True while the track-info dialog (id 2) is open; saved in instance state so the dialog can
     * be refilled after recreation.
     */
    boolean showingTrackInfo;
    private boolean retainedInstance;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting for a permission
     * answer; -1 in either means nothing is pending, and onActivityResult continues only when both
     * are set.
     */
    private int pendingPermissionRequest = -1, pendingPermissionItem = -1;
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static final String EVENT_SUFFIX = "_event";

    private Toast toast = null;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;
    private int toolbarColor;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private boolean playerConnected = false;
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private boolean serviceBinding = false;
    private boolean titleVisible = false;

    /**
     * Set from the binder's weak reference in onServiceConnected and cleared in onDestroy; it is
     * kept after onServiceDisconnected, so code tests it for null rather than playerConnected.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Item whose details the progress dialog (id 3) is fetching; it is parcelled into instance
     * state so the lookup restarts after recreation.
     */
    AudioItem pendingItem;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running info lookup; cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared when a result or an error arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item's uri in isNewInfoHtml to decide whether a live stream needs a fresh
     * remote lookup; volatile so a value written on one thread is seen by the others, and it
     * survives recreation under "LastBad7Html".
     */
    volatile String lastInfoHtml;
    private MenuItem refreshMenuItem;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it touch
     * views on the UI thread even when a lookup task reports from elsewhere.
     */
    private final Handler mainHandler = new Handler();
    private LoadTask pendingCacheTask;
    private int displayRotation = -1;
    private String statusText;
    /**
     * -1 means not yet computed; onCreate fills it from ActivityHelper.getActivityIndex and the
     * share fallbacks pass it to ActivityHelper.getActivityTitle.
     */
    int accentColor = -1;

    /**
     * Connection to AudioService; onStart and playTrack bind with it, and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a WeakBinder, so the service comes from a weak reference whose get()
            // may return null; the null test below then skips the whole playlist hand-off.
            audioService = (AudioService) ((WeakBinder) binder).reference.get();
            playerConnected = true;
            // Three cases: the service holds a non-empty playlist that is this one, so its
            // instance is adopted and its position and state are shared; it holds a different
            // non-empty playlist, which is left playing untouched; or it holds none or an empty
            // one, so this playlist is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Replacing the field with the service's own object makes later index and
                        // state changes seen by both sides, and the adapter is switched so rows
                        // draw from that same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // With the player known, the cache records can be reconciled against what is
                // actually playing.
                startCacheUpdate();
                // A saved autoplay track wins over the generic request; both flags are reset after
                // use so a later reconnect doesn't start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates whether "go to
            // current track" is visible now that a service exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and onStart binds again
            // because the flag is false.
            playerConnected = false;
        }
    };
    /**
     * Connection to AudioCacheService, which onStart both starts and binds, so the service can
     * keep running after onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
            audioCacheBound = true;
            // The same two file names are sent again in onStart when the service is still bound,
            // and AudioCacheServiceReceiver reacts to LOADED only for these two names.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23637_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Passing the service lets each row draw its cache state; setupRecyclerAdapter does
            // the same if the adapter is created after this callback.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The null is cast to LoadTask to pick that overload of setCacheService, detaching the
            // adapter from the lost service.
            pendingCacheTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((LoadTask) null);
            }
        }
    };
    /**
     * Each run flips the elapsed-time view: with titleVisible false the first run hides it and
     * sets the flag true, the next run shows it and sets it false, so repeated runs make the time
     * blink.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the player's position, then reposts itself every 1000
     * ms while the player is playing; the loop ends once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means no position is known; the bar still receives -1 but the label
            // reads "0:00" instead of a formatted duration.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatDurationMillis(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast23637_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast23637_PlaylistManager.setLoadedPlaylist(playlist);
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent;
                // First branch: a remote, non-local item not in the cache, which may be downloaded
                // or streamed; second branch: a local or cached item (or a null item), which plays
                // straight away.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        boolean isDownloadable = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                            // An item is downloadable unless it is already queued, downloading,
                            // downloaded or playing; for example a STREAMING item stays
                            // downloadable, but the check below then offers only "download", not
                            // "download and play".
                            if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                                isDownloadable = true;
                            }
                        }
                        if (isDownloadable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean cancelable = false;
                    // Cancel is offered only while the cache service reports DOWNLOADING for this
                    // uri.
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        cancelable = true;
                    }
                    if (cancelable) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean streamable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Streaming is offered unless the item is streaming, downloading,
                        // downloaded or playing; a QUEUED item therefore shows both "download" and
                        // "stream".
                        if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            streamable = true;
                        }
                    }
                    if (streamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // "Current" needs the service to hold this same playlist and this row to be
                    // its current index; pause then needs the service playing, while stop and
                    // rewind also accept paused.
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    // This branch reads the playlist's own state field rather than asking the
                    // service; for example a current row whose state is Preparing gets Play, Pause
                    // and Stop.
                    AudioService.PlaybackState playerState = playlist.state;
                    if (!isCurrent || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, even when the cache service is not bound.
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23637_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category label passed along with the title for analytics.
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared NavigationChecker with
        // the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int i, Intent intent) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                    break;
                } else if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionItem);
                    break;
                }
                break;
        }
        // Every request code, 50 included, is also passed to the superclass.
        super.onActivityResult(requestCode, i, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before PLAY so the index extra refers
                    // to this list; a null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast23637");
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves the track; otherwise only
                // the local cursor moves and the rows are redrawn to show the new current item.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String string = getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                String string2 = getString(R.string.audio_shuffle_is_off);
                return;
            } else if (id == R.id.indicator_repeat) {
                // The switch is on the list's current mode, so each tap moves to the next mode.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        // setRepeatMode also applies the mode to the service, stores it in shared
                        // preferences and shows the given text in the reused toast.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
        return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PendingIntent playPendingIntent;
        int idx = item.getItemId();
        if (idx != -1) {
            int category = item.getGroupId();
            int playerFlags;
            switch (category) {
                case 1:
                    if (ringtoneAllowed) {
                        // Setting a sound takes two grants in order: write-settings first
                        // (requested through the system screen if missing), then external storage;
                        // groups 1, 2 and 3 double as the sound type stored for the later
                        // callbacks.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, idx);
                            break;
                        } else {
                            requestWriteSettingsPermission(1, idx);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, idx);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, idx);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, idx);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, idx);
                            break;
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                // buildNowPlayingText passes even an empty description through the
                                // listening_to string, and the activity-title fallback is used
                                // only if the formatted result is empty.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            // Stores the item, then showDialog(3) shows the progress dialog and
                            // its onPrepareDialog case starts the metadata lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                default:
                    switch (category) {
                        case 11:
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(idx);
                                // Live streams cannot be downloaded, so only remote, non-live
                                // items are queued.
                                if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                    // The PendingIntent tells the service which track to play once
                                    // the download is done; a new request code from
                                    // RequestCodes.next keeps it from matching an earlier
                                    // PendingIntent for the same service and action, which the
                                    // platform would otherwise reuse.
                                    playPendingIntent = buildPlayPendingIntent(this, playlist, idx, trackItem.title, RequestCodes.next());
                                    if (playPendingIntent != null) {
                                        // When the cache service is bound it is called directly;
                                        // otherwise the same request goes as a DOWNLOAD intent
                                        // that starts the service, carrying the uri, the autoplay
                                        // flag and the PendingIntent.
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(trackItem.uri, false, true, playPendingIntent);
                                        } else {
                                            Intent i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", trackItem.uri);
                                            i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                            i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(i);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Podcast", "Play", "Podcast23637");
                                        break;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(idx);
                                if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                    // Without a bound cache service the download is sent as an
                                    // intent with AUTOPLAY false, so the file is only stored.
                                    if (audioCacheService == null) {
                                        Intent i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", trackItem.uri);
                                        i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                        startService(i);
                                        break;
                                    } else {
                                        audioCacheService.download(trackItem.uri, false);
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            break;
                        case 13:
                            if (!(playlist == null || audioCacheService == null)) {
                                AudioItem trackItem = playlist.getItem(idx);
                                if (trackItem != null) {
                                    audioCacheService.cancelDownload(trackItem.uri);
                                    break;
                                }
                            }
                            break;
                        case 14:
                        // Stream and play share one path: playTrack decides from the item, with
                        // the saved position from the cache service, how the service starts it.
                        case 15:
                            playTrack(idx);
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast23637");
                            break;
                        case 16:
                            if (audioService != null && playlist != null) {
                                boolean isPlaying = false;
                                // Pause and stop act only on the row that is the service's current
                                // track in this same playlist; for any other row nothing is sent.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(idx)) {
                                    isPlaying = true;
                                }
                                if (isPlaying) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    break;
                                }
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean isCurrent = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(idx)) {
                                    isCurrent = true;
                                }
                                if (isCurrent) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    break;
                                }
                            }
                            break;
                        case 18:
                            if (audioService != null && playlist != null) {
                                // playerFlags ends up 1 when something was reset: for the current
                                // row the player seeks to 0 and the saved position is cleared; for
                                // another row only the saved position is cleared, which needs the
                                // cache service. With flag 1 the rows are redrawn.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(idx)) {
                                    playerFlags = 1;
                                } else {
                                    playerFlags = 0;
                                }
                                if (playerFlags != 0) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(idx), 0);
                                    }
                                    playerFlags = 1;
                                } else {
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(idx), 0);
                                        playerFlags = 1;
                                    } else {
                                        playerFlags = 0;
                                    }
                                }
                                if (playerFlags != 0) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(idx);
                                if (trackItem != null) {
                                    // With no bound cache service the deletion is sent as a DELETE
                                    // intent; the DELETED broadcast that follows shows a toast in
                                    // AudioCacheServiceReceiver.
                                    if (audioCacheService == null) {
                                        Intent i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", trackItem.uri);
                                        startService(i);
                                        break;
                                    } else {
                                        audioCacheService.deleteCachedFile(trackItem.uri);
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast23637_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ActivityHelper.getActivityIndex(this);
        }
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            // These keys mirror the ones written in onSaveInstanceState; a saved pendingItem means
            // the progress dialog was open and its lookup must restart.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation doesn't
        // start the track a second time.
        if( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this screen starts the work itself;
        // otherwise it only restores the refresh state and waits for the broadcast.
        if( !Podcast23637_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast23637_track_types, R.array.Podcast23637_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                // Max age is 0 when a dialog is being restored, else 86400000 ms, that is 24 × 60
                // × 60 × 1000, one day; the manager receives it as MAX_AGE_MILLISECS with the JSON
                // file name.
                loadPlaylist(showingTrackInfo || showingDialog ? 0L : 86400000L);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays with the same name, modes and detail class that reloadPlaylist uses, so
                // isSamePlaylist can match it against the service's list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast23637/podcast_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast23637_track_files,
                        R.array.Podcast23637_track_titles,
                        R.array.Podcast23637_track_descriptions,
                        R.array.Podcast23637_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23637_Episode";
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            if( savedInstanceState == null ) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast23637_track_types, R.array.Podcast23637_track_files);
                // After recreation the saved value is kept; only a fresh start recomputes whether
                // the playlist is expandable.
                needRefreshAction = playlistExpandable;
            }
            if( Podcast23637_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and a cancel clear showingTrackInfo,
                                        // so a later save doesn't restore a closed dialog.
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
                return dialog;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes dialog 3, so the next
                        // showDialog(3) creates a fresh one and onPrepareDialog starts a new
                        // lookup; without a running task the cancel does nothing here.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh asked for before the menu existed (for example by onCreate while the
            // manager was expanding) starts its animation now that the item is available.
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The episode screen opens only when the service holds this same playlist and it
                // has a current index; otherwise a "no current track" toast shows.
                if (!(playlist == null || audioService == null)) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSame && currentIndex != -1) {
                        intent = new Intent(this, Podcast23637_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast23637_PlaylistManager.setLoadedPlaylist(playlist);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so the rebuilt adapter can scroll back to it
                // after the expanded playlist arrives.
                saveListState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast23637");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String share = "";
                // With an inactive or missing service the text comes from the playlist's current
                // item; with an active service it is the now-playing text (skipped when empty or
                // equal to no_track) followed by the current item's uri, joined by a space.
                if (audioService == null || !audioService.isActive()) {
                    if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                        share = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String playing = audioService.getNowPlayingText();
                    if (!(playing == null || playing.length() <= 0 || playing.equals(getString(R.string.no_track)))) {
                        share = getString(R.string.listening_to, new Object[]{playing});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }
                        share = share + currentItem.uri;
                    }
                }
                // If nothing yielded text, the message names this screen's title instead.
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, new Object[]{ActivityHelper.getActivityTitle(this, accentColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", share);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty or null title is shown as the track_has_no_title string rather than
                    // a blank line.
                    if (((TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
                        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    // Each section below follows one rule: a null or empty value hides its
                    // heading, divider line and text, and a non-empty value shows all three with
                    // the text set.
                    boolean showHeader = false;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        showHeader = true;
                    }
                    if (showHeader) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    showHeader = false;
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        showHeader = true;
                    }
                    if (showHeader) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    boolean showYear = false;
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        showYear = true;
                    }
                    if (showYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    boolean showShoutcast = false;
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        showShoutcast = true;
                    }
                    if (showShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    boolean showDescription = false;
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        showDescription = true;
                    }
                    if (showDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would clamp to the old content height and
                            // lose the saved trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are looked up remotely only when their uri differs from
                    // lastInfoHtml; otherwise the dialog is shown with StreamInfo.empty().
                    if (item.type.isLiveStream()) {
                        boolean isNew = isNewInfoHtml(item.uri);
                        if (isNew) {
                            pendingItem = item;
                            RemoteInfoListener remoteListener = new RemoteInfoListener(this, item);
                            RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(remoteListener);
                            pendingTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    // Podcast23637$16 receives the lookup result for non-live items; assets are
                    // read through a file descriptor, other items by uri.
                    Podcast23637$16 infoListener = new Podcast23637$16(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Assets sit under the playlist folder when one is set; for example
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while a null
                            // or empty folder opens the uri as given.
                            if (!(playlist == null || playlist.folder == null || "".equals(playlist.folder))) {
                                uri = playlist.folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            return;
                        } catch (IOException e) {
                            // When the asset can't be opened the lookup is abandoned and, on the
                            // main thread, the progress dialog is removed and an "unable to get
                            // full info" toast names the track.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        String warning = getString(R.string.error_unable_to_get_full_info, new Object[]{item.title});
                                        // The view of an earlier toast is hidden before the new
                                        // one is shown, so two warnings don't stack on screen.
                                        if (!(toast == null || toast.getView() == null)) {
                                            toast.getView().setVisibility(View.GONE);
                                            toast = null;
                                        }
                                        toast = Toast.makeText(Podcast23637.this, warning, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            String warning = getString(R.string.error_unable_to_get_full_info, new Object[]{getString(R.string.unable_to_get_info_unknown_track)});
                            if (!(toast == null || toast.getView() == null)) {
                                toast.getView().setVisibility(View.GONE);
                                toast = null;
                            }
                            toast = Toast.makeText(Podcast23637.this, warning, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable;
            if (playlist == null || audioService == null) {
                enable = false;
            } else {
                boolean isCurrent;
                if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isCurrent = false;
                } else {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        isCurrent = true;
                    } else {
                        isCurrent = false;
                    }
                }
                enable = isCurrent;
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast23637_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a quick
        // stop and start doesn't issue a second bind; onStop unbinds whenever either flag is set.
        if (!playerConnected && !serviceBinding) {
            serviceBinding = true;
            Intent startPlayerIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            startPlayerIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(startPlayerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this screen is bound.
            Intent startCacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23637_cache.dat");
        }
        // Receivers are created only when null; onStop unregisters and nulls each one, so every
        // start registers exactly one of each.
        if (audioCacheReceiver == null) {
            IntentFilter processPlayIntent = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            processPlayIntent.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            processPlayIntent.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            processPlayIntent.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            processPlayIntent.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            processPlayIntent.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            processPlayIntent.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            processPlayIntent.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, processPlayIntent);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter stateChange = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            stateChange.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChange.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            stateChange.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            stateChange.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            stateChange.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateChange);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtone = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            setRingtone.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            setRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtone);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistManager = new IntentFilter("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManager.addAction("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManager.addAction("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManager.addAction("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManager.addAction("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.ERROR");
            playlistManager.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistManager);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written to file only when the manager is neither saving nor
        // expanding, so a save started here doesn't overlap its own work.
        if (playlistExpandable && !Podcast23637_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (playerConnected || serviceBinding) {
            unbindService(playerConnection);
            playerConnected = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((LoadTask) null);
        }
        // Asks for the cache records to be saved; the service reference is passed even when it is
        // already null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // The cached views are dropped so setStatusText looks the title up again, and the progress
        // loop in progressUpdater stops when it finds seekBar null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int customColor, int textColor) {
        // -1 means no custom toolbar color; the previous value is then kept.
        if (customColor != -1) {
            this.toolbarColor = customColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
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
     * Reacts to the manager service's results: a loaded or expanded playlist replaces the current
     * one, a load that found nothing triggers an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing usable on file, so the playlist is expanded from the resource
                    // arrays, which later yields PLAYLIST_EXPANDED.
                    reloadPlaylist();
                } else if ("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // The new playlist goes to the service only when the service holds no playlist
                    // or holds this same one; a service busy with another list keeps it.
                    boolean restartPlayback = audioService != null;
                    boolean stopPlayback = false;
                    if (restartPlayback) {
                        if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                            stopPlayback = true;
                        }
                        restartPlayback = stopPlayback;
                    }
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist loadedPlaylist = Podcast23637_PlaylistManager.getLoadedPlaylist();
                    if (loadedPlaylist != null) {
                        // The loaded playlist is reset to repeat OFF and the current shuffle mode,
                        // aligned with the service's position by syncPlaylist, and shown through a
                        // rebuilt adapter; unlike the LOADED branch it isn't saved here, because
                        // reloadPlaylist asked the manager to save after expanding.
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncPlaylist(playlist);
                        setupRecyclerAdapter();
                        if (restartPlayback) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        supportInvalidateOptionsMenu();
                    }
                    stopRefreshAnimation();
                } else if ("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else {
                    if ("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String status = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            // Only ERROR_EXPANDING has an effect: it stops the refresh animation
                            // that reloadPlaylist started.
                            switch (PlaylistStatus.valueOf(status)) {
                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    return;
                                default:
                                    return;
                            }
                        }
                    }
                }
            } else {
                // PLAYLIST_LOADED path: the same hand-over as after expansion, plus
                // savePlaylistToFile, which parks the playlist in the manager's static slot and
                // writes it to the JSON file.
                boolean restartPlayback = audioService != null;
                boolean stopPlayback = false;
                if (restartPlayback) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        stopPlayback = true;
                    }
                    restartPlayback = stopPlayback;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast23637_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupRecyclerAdapter();
                    savePlaylistToFile();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into UI updates: redraws rows on status changes, toasts
     * deletions and errors, and resyncs after a cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast23637.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0 || playlist == null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                if (!(fromUri == null || fromUri.length() <= 0 || playlist == null || playlist.indexOfUri(fromUri) == -1)) {
                    Toast.makeText(Podcast23637.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two cache files this screen asked for count; a LOADED broadcast for any
                // other file is ignored.
                if (filePath != null && (filePath.equals("audio_cache.dat") || filePath.equals("Podcast23637_cache.dat"))) {
                    startCacheUpdate();
                    RecyclerView.Adapter adapter = Podcast23637.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast23637.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates come only while the service holds this same playlist; broadcasts about another
     * playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast23637.this.isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast23637.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar exists only between its lookup and onStop, which nulls it, so
                    // position updates are dropped while it is null.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
                    }
                } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // A player error replaces the title line with the message through
                        // setStatusText, which also stores it for instance state.
                        Podcast23637.this.setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with what the player is doing, off the main thread; it returns whether anything changed so
     * onPostExecute redraws only when needed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Object> {
        public CacheUpdateTask() {}

        @Override
        protected final Object doInBackground(Object... objects) {
            // The fields are copied once at the start, so onStop nulling them during the loop
            // doesn't change the references this pass uses.
            Playlist playlist = Podcast23637.this.playlist;
            AudioCacheService audioCacheService = Podcast23637.this.audioCacheService;
            AudioService audioService = Podcast23637.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheAllowed = NetworkPolicy.isCacheAvailable();
                boolean autoDownload = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so the isSameAs test further down is expected to match no row.
                    AudioItem cur = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel stops it
                    // before the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(cur);
                            if (audioCacheService.contains(url)) {
                                CacheItem cac = audioCacheService.getItem(url);
                                // A pinned record whose file is missing, or pinned while the cache
                                // isn't available, loses its pin; for example a pinned item with
                                // an empty fileName is unpinned and changed becomes true.
                                if (cac.pinned) {
                                    boolean downloaded = false;
                                    if (cacheAllowed) {
                                        if (audioCacheService != null
                                                && cac.fileName != null
                                                && cac.fileName.length() > 0) {
                                            String path = audioCacheService.getFilePath(cac.fileName);
                                            File cacheFile = new File(path);
                                            if (cacheFile.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (!downloaded) {
                                        changed = true;
                                        audioCacheService.setPinned(url, false);
                                    }
                                } else if (cac.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (cacheAllowed) {
                                        if (audioCacheService != null
                                                && cac.fileName != null
                                                && cac.fileName.length() > 0) {
                                            String path = audioCacheService.getFilePath(cac.fileName);
                                            File cacheFile = new File(path);
                                            if (cacheFile.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (downloaded) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cac.state;
                                // With downloads allowed, queued remote non-live items are handed
                                // to the download queue; rows still marked PLAYING or STREAMING
                                // that aren't the service's current track are set back to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && !(playingCurrent && isCurrentItem)) {
                                    changed = true;
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left unchanged otherwise.
                            if (playingCurrent && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    changed = true;
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    changed = true;
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and DOWNLOADED checks run; playback states are
                    // left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.contains(url)) {
                                CacheItem cac = audioCacheService.getItem(url);
                                if (cac.pinned) {
                                    boolean downloaded = false;
                                    if (cacheAllowed) {
                                        if (audioCacheService != null
                                                && cac.fileName != null
                                                && cac.fileName.length() > 0) {
                                            String path = audioCacheService.getFilePath(cac.fileName);
                                            File cacheFile = new File(path);
                                            if (cacheFile.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (!downloaded) {
                                        changed = true;
                                        audioCacheService.setPinned(url, false);
                                    }
                                } else if (cac.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (cacheAllowed) {
                                        if (audioCacheService != null
                                                && cac.fileName != null
                                                && cac.fileName.length() > 0) {
                                            String path = audioCacheService.getFilePath(cac.fileName);
                                            File cacheFile = new File(path);
                                            if (cacheFile.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (downloaded) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (Podcast23637.this.playlist != null) {
                AudioCacheService service = Podcast23637.this.audioCacheService;
            }
            // The boolean is boxed to match the task's Object result type and unboxed again in
            // onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // No redraw after a cancel, or when no record changed.
            if (!isCancelled() && changed && Podcast23637.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast23637.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent, which the cache service fires once a
     * "download and play" download finishes.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Besides the track index and player type, the intent carries the playlist id, the manager's
     * action prefix, the title when non-empty, and a PendingIntent that loads the playlist JSON,
     * so the service can rebuild the list if it no longer holds it.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent processPlayIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
        processPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        processPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            processPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        processPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast23637_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            processPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", trackTitle);
        }
        Intent playlistIntent = Podcast23637_PlaylistManager.createLoadIntent(context, "Podcast23637_playlist.json");
        processPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0));
        return processPlayIntent;
    }

    /**
     * Builds "title (artist, album, date) uri" with only the parts present and passes it through
     * listening_to; for example title "Ep 1", artist "Ann", no album or date gives "Ep 1 (Ann) "
     * plus the uri, and a missing title gives just the uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String text = item.title;
            if (text == null || text.length() <= 0) {
                String user_url = item.uri;
                if (user_url != null && user_url.length() > 0) {
                    msg = item.uri;
                }
            } else {
                String user_url = text;
                String artistStr = item.artist;
                String albumStr = item.album;
                String dateStr = item.date;
                boolean hasArtist = artistStr != null && artistStr.length() > 0;
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasDate = dateStr != null && dateStr.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    user_url = text + " (";
                    if (hasArtist) {
                        user_url = user_url + artistStr;
                        if (hasAlbum) {
                            user_url = user_url + ", " + albumStr;
                        }
                        if (hasDate) {
                            // Dates are parsed and shown in the device's short date format with
                            // abbreviations, so the share text follows the user's locale.
                            user_url = user_url + ", " + DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        user_url = user_url + albumStr;
                        if (hasDate) {
                            user_url = user_url + ", " + DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        user_url = user_url + DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    user_url = user_url + ")";
                }
                // The separator space is added only when there is text before it, so the uri never
                // starts with a stray blank.
                if (user_url.length() > 0) {
                    user_url = user_url + " ";
                }
                msg = user_url + item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{msg});
    }

    /**
     * Records the sound type and index, then either shows a rationale, requests storage access
     * with the sound type as request code, or, when access is already granted, sets the sound at
     * once and clears the pending request.
     */
    private void requestStoragePermissionThenSet(int soundType, int itemIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds the sound type here, so
                                // onRequestPermissionsResult receives it as the request code.
                                ActivityCompat.requestPermissions(Podcast23637.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Types other than 1, 2 and 3 set nothing; the pending request is cleared in every case.
        switch (soundType) {
            case 1:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; maxAge is sent as MAX_AGE_MILLISECS with the JSON file name.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.action.LOAD", null, this, Podcast23637_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23637_playlist.json");
        loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called with a lookup's result; the pending task and item are cleared first, so a save before
     * the post runs no longer records a lookup in progress, and the dialog work is posted to the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll is reset so a new track starts at the top of its description.
                    removeDialog(3);
                    applyTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE with a
     * blocking commit, and shows the optional message in one reused toast so quick repeated taps
     * replace its text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With real stream info the title gains the current song after a blank line and the shoutcast
     * section lists status, listeners, peak, maximum and bitrate, one per line; a status of 0
     * reads offline, any other online.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference, so only that exact placeholder object takes
        // the plain branch.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            String title = item.title;
            if (info.getSongTitle().length() > 0) {
                title = title + newline + newline + info.getSongTitle();
            }
            trackInfoTitle = title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those three sections for
        // items looked up here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionRationale(String msg,
                                         DialogInterface.OnClickListener onDismissed,
                                         DialogInterface.OnCancelListener onCanceled) {
        // One listener serves both buttons and tells them apart by the which argument; a cancel
        // goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(msg).
                setPositiveButton(android.R.string.ok, onDismissed).
                setNegativeButton(android.R.string.cancel, onDismissed).
                setOnCancelListener(onCanceled).
                create().
                show();
    }

    private boolean isNewInfoHtml(String url) {
        // A null url never counts as new, so no remote lookup starts for it.
        return url != null && !url.equals(lastInfoHtml);
    }

    /**
     * Empties the info dialog's fields before a lookup result fills them.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Ends the lookup as showTrackInfo does: the task and the pending item are cleared.
     */
    void prepareTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog's views are filled from the fields in onPrepareDialog when showDialog(2)
     * runs, so here only the description goes back to its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The title view is looked up lazily because onStop and playTrack drop the cached reference;
     * the text is stored so onCreate can restore it after recreation.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Records the pending sound request and explains why the write-settings grant is needed; OK
     * opens the system screen for this package with request code 50, which onActivityResult
     * handles.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionItem = itemIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        startActivityForResult(requestIntent,
                                50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Before a new playlist replaces the service's list, moves its current index to the track the
     * service is on and copies the playback state, so the list marks the right row.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list differs from this screen's, it must at least be the same
                // playlist; otherwise the method returns without handing the new list to the
                // service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    AudioItem currentItem = null;
                    // The service's index is trusted only if the new list has the same item there;
                    // otherwise the item is looked up by identity, then by uri. For example, if
                    // the service is at index 3 but one episode was added at the top, the item is
                    // found at 4 and the new list's current index becomes 4.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Marks the track current, hands the playlist to the service and sends PLAY with the index
     * and, when the cache service has one, the saved position to resume from; the service is bound
     * if not yet connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so without an adapter, or with no item at the index,
        // nothing is sent.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(selectedItem.uri);
                // A saved position of 0 or more is passed as SEEK_TO; any negative value starts
                // from the service's default position.
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            titleView = null;
            if (!playerConnected) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setTrackAsSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, a non-live
        // item, and for ringtones a phone radio; the first failure shows its toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            } else {
                item = null;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                Intent getAudioInfoIntent = new Intent(this, SetRingtoneService.class);
                getAudioInfoIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                getAudioInfoIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                getAudioInfoIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
                startService(getAudioInfoIntent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + EVENT_SUFFIX;
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying the same name, modes and
     * detail class as the one built in onCreate, then asks the service to expand the four resource
     * arrays and save the result; the result arrives as PLAYLIST_EXPANDED.
     */
    private void reloadPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23637_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast23637/podcast_playlist_3";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23637_Episode";
        Podcast23637_PlaylistManager.setLoadedPlaylist(builder.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23637_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23637_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23637_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23637_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23637_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache service, scrolls back to the saved position, then runs any pending autoplay.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23637));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheService(audioCacheService);
                    }
                }
            }
            restoreListPosition();
            if (!(playlist == null || audioService == null)) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay starts only when the player is stopped, or paused on another
                    // playlist; for example a service paused on this same playlist is left alone
                    // and the request is still consumed.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The value returned is SEQUENTIAL, and the builders, the playlist receivers and onCreate copy
     * it into each playlist they build.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, so "listIndex" doesn't clash with
        // other screens; a missing value scrolls to row 0.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int position = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void setCurrentTime(String duration) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * state name and current index, using a blocking commit.
     */
    private void saveListState() {
        int position = -1;
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition != -1) {
                position = topPosition;
            } else {
                position = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spEd = sp.edit();
                if (spEd != null) {
                    spEd.putInt("listIndex", position);
                    if (playlist != null) {
                        spEd.putString("playerState", playlist.state.name());
                        spEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spEd.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether or not it is playing right now.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A new task is created and replaces the field on each call; onStop cancels only the one
     * stored last.
     */
    private void startCacheUpdate() {
        cacheUpdateTask = new CacheUpdateTask();
        if(cacheUpdateTask != null) {
            cacheUpdateTask.execute();
        }
    }

    /**
     * A device counts as having telephony when it reports any phone type other than NONE, or when
     * no TelephonyManager is returned.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item the request is only remembered in refreshInProgress;
     * onCreateOptionsMenu replays it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
            return;
        }
        refreshInProgress = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist goes through the manager's static slot rather than the intent, then SAVE writes
     * it to the JSON file that loadPlaylist reads back.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager.action.SAVE", null, this, Podcast23637_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23637_playlist.json");
        Podcast23637_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }
}
