/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads of its episodes
 * through two bound services: AudioService for the player, and AudioCacheService for downloaded
 * files and saved positions. onStart binds both services and registers four local broadcast
 * receivers. onStop saves the playlist, unbinds both services and unregisters the receivers. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Podcast20409_PlaylistManager service, which hands results back through a static slot plus a
 * broadcast. Per-episode context menus, toolbar items and transport buttons turn into service
 * intents or cache-service calls, and CacheSyncTask reconciles cache states with disk and player
 * in the background.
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
 * Gets transport-button clicks through onClick, and row taps and row context menus from
 * PlaylistAdapter through onEpisodeClick and onCreateEpisodeMenu. It turns them into playTrack
 * calls, service intents, cache-service calls or dialogs.
 */
public class Podcast20409 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {

    /**
     * Static, so it is shared by every instance of this activity. It gates the "download and play"
     * (group 11) and "download" (group 12) entries that onCreateEpisodeMenu adds for uncached
     * remote items.
     */
    private static boolean downloadEnabled;

    /**
     * Activity id handed to ActivityHelper.getActivityTitle when a share has no item text, so the
     * shared line names an activity instead; -1 is its starting value.
     */
    int shareTargetId = -1;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) kept while the write-settings screen or
     * the storage permission prompt is open. -1 means nothing is pending, and each ending of the
     * flow resets it.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist position paired with pendingRingtoneType. onActivityResult continues only when both
     * are not -1, and onRequestPermissionsResult reads it to pick the track, because permission
     * results carry no extras.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart; STREAM is its value
     * before the first start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by setRepeatMode, so quick taps on the repeat
     * indicator replace the message instead of queueing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, and both skip that work while it is null.
     */
    private View trackInfoView;
    private int pendingFlags = -536870913;
    private int pendingFlagsMask = -536870913;

    /**
     * Keeps the last body text colour reported by onToolbarSwatchReady; a reported -1 leaves the
     * earlier colour in place.
     */
    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected. onStop does not clear it, so it can still point
     * at the service after unbinding until onDestroy nulls it.
     */
    private AudioService audioService;
    /**
     * audioServiceBound turns true when the connection arrives, while audioServiceStarting is set
     * as soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, which also covers a bind whose connection has not arrived yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;

    /**
     * Set on connect and nulled in onStop. The cache-backed menu entries and CacheSyncTask check
     * it for null first, and delete and download fall back to service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same bound/starting pair as for the audio service, used by onStart and onStop in the same
     * way.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;

    /**
     * The four receivers are created and registered in onStart only while their fields are null,
     * and onStop unregisters and nulls them, so each one is registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask syncTask;
    /**
     * LocalBroadcastManager for this process, obtained in onCreate before onStart registers
     * anything with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Gate the ringtone, notification and alarm actions (groups 1, 2 and 3) in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Gates both adding the share entry (group 4) in onCreateEpisodeMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is pinned as an always-shown action with its icon; when
     * false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped by the blinker runnable on each run, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Static helper shared by all instances; isParentReachable asks it about the parent with the
     * "material" argument.
     */
    private static MivorioActivity.NavigationChecker themeHelper =
            new MivorioActivity.NavigationChecker();

    /**
     * Uri of the last live stream whose remote info lookup came back as StreamInfo.empty(). Dialog
     * 3 skips a new lookup when the same uri comes up again. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastErrorHtml;

    /**
     * Texts shown by dialog 2, plus its description scroll offset. fillTrackInfo sets them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog content survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configRetained;

    /**
     * Playlist position to start on its own, read from the "AutoPlayTrack" extra on first creation
     * only. Whichever of onServiceConnected and updateRecyclerView first has both a playlist and a
     * service consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Request to start at track 0 once the service and the playlist are both ready. onCreate
     * clears it, and the two consumers reset it after acting.
     */
    private boolean startPlaybackPending;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes through the manager service, onStop saves it there and onRestart re-checks the
     * manager's status. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh toolbar item in the menu; it is set together with playlistExpandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Item whose info dialog 3 is fetching. It is parcelled into the saved state so a recreated
     * activity knows a lookup was under way. It is cleared when the result is shown, the asset
     * cannot be opened or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for dialog 3, cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask pendingAdapterData;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * their dialog changes on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while dialog 2 is meant to be visible. Its OK button and its cancel clear it,
     * onPrepareDialog fills the dialog only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a WeakBinder, and the service instance comes from its reference; the
            // null test in the next block covers an empty reference.
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            audioServiceBound = true;

            // Three cases. A service with no playlist or an empty one gets this activity's
            // playlist. A service already holding the same playlist is kept, and its instance is
            // adopted here. A service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means the activity, the adapter and the
                    // service share one Playlist object, so the current index and state seen by
                    // the rows match the player.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Cache states depend on which item the player is on, so a sync runs as soon as
                // the player is known.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                // A pending auto-play track wins over a plain start request. Both are cleared, so
                // a later reconnect from onStart does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show or hide goto_current_track now
            // that the service's playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so null checks
            // elsewhere still see a service.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheServiceBound = true;
            // These two calls match the ones onStart makes when the cache service is already
            // bound. A fresh bind and a restart therefore both select audio_cache.dat and
            // Podcast20409_cache.dat, the two names the LOADED broadcast handler reacts to.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20409_cache.dat");

            // If the player already holds this activity's playlist, it is marked active, as the
            // other paths that touch a playing playlist do.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Gives the adapter the service so rows can show per-item cache state;
            // updateRecyclerView passes it as well when the adapter is created after this.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            // A sync runs after the cache bind, since only now can states be compared with files
            // on disk.
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter drops the service so rows stop querying it after the disconnect.
            cacheServiceBound = false;
            pendingAdapterData = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    private TextView currentTimeView;
    private TextView titleView;

    private SeekBar seekBar;

    private String statusText;
    private boolean startProgressWhenReady;

    private MenuItem refreshMenuItem;

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run toggles the current-time view between shown and hidden; how often it runs
            // is decided by Blinker.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Shows the player position on the seek bar and in the time text; a position of -1
            // means there is none and shows as "0:00". It reposts itself 1000 ms later only while
            // the service reports playing, so the loop ends on its own after a pause or stop.
            // Nothing happens without a service or a seek bar.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    private boolean isPlayingCurrentPlaylist() {
        // Used by prev/next and the service receiver to tell whether the bound player is working
        // on this screen's playlist; false while either side is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onEpisodeClick(int index) {
        // A negative index means the adapter has no position for the tap, so it is dropped.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast20409_Episode.class);
        // CLEAR_TOP brings back an episode screen already in the task, closing the activities
        // above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The intent carries only the index; the playlist itself travels in the manager's static
        // slot. An interstitial is offered before the episode screen opens.
        Podcast20409_PlaylistManager.setLoadedPlaylist(playlist);
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title comes from the string resource; the type string "Podcast" also labels
        // the events sent with Analytics.trackEvent.
        return getString(R.string.Podcast20409_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        // -1 is ignored, so the earlier toolbarColor stays.
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;
        }
    }

    // Context menu group ids: 4 share, 11 download and play, 12 download, 13 cancel download,
    // 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
        // An invalid position yields an empty menu, without even the share entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            boolean isCurrent = false;
            // For a valid index whose item is null, the header falls back to the generic
            // context-menu title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // With no cache service bound, only the share entry can be added, since each play,
            // download, rewind and delete entry depends on cache state.
            if (audioCacheService != null) {
                boolean isActiveTrack = false;
                // First branch: remote items with no local file and no cached copy, which get
                // download and stream actions. Everything else goes to the second branch, which
                // offers play controls.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isCached(item.uri)) {

                    if (downloadEnabled) {
                        boolean status = isDownloadable(item.uri);
                        if (status) {
                            // "Download and play" is hidden while the item is streaming, but plain
                            // download is still offered, because isDownloadable does not exclude
                            // STREAMING.
                            status = audioCacheService.getStatus(item.uri) !=
                                    CacheItem.CacheState.STREAMING;
                            if (status) {
                                menu.add(11, position,
                                        0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the cache service reports DOWNLOADING for this
                    // uri.
                    boolean status = isDownloading(item.uri);
                    if (status) {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    status = isStreamable(item.uri);
                    if (status) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent requires the service to be bound, to hold this playlist and to
                    // point at this position, so audioService is non-null whenever isCurrent is
                    // true in the tests below.
                    isActiveTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isActiveTrack && playlist.isCurrent(position)) {
                        isCurrent = true;
                    }

                    status = isCurrent && audioService.isPlaying();
                    if (status) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while the current item plays or is paused, and rewind then
                    // depends on the live position. For any other item, rewind depends on the
                    // position saved by the cache service, so a half-heard episode can be reset
                    // without playing it.
                    status = isCurrent && (audioService.isPlaying() || audioService.isPaused());
                    if (status) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        status = audioService != null && audioService.getPosition() > 0;
                        if (status) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        status = audioCacheService.getProgress(item.uri) > 0;
                        if (status) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    isActiveTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isActiveTrack && playlist.isCurrent(position)) {
                        isCurrent = true;
                    }

                    // This branch reads the playlist's own state instead of querying the service.
                    // Example: a current item in Preparing gets Play, Pause and Stop; a current
                    // item in Stopped gets only Play, plus Rewind when the player position is
                    // above 0.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position,
                                0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        boolean status = audioService != null && audioService.getPosition() > 0;
                        if (status) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean status = audioCacheService.getProgress(item.uri) > 0;
                        if (status) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when the cache service holds a cached copy for the
                    // uri.
                    boolean status = item != null && audioCacheService.isCached(item.uri);
                    if (status) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added last and outside the cache check, so it is the one entry that needs
            // no cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // Asks the manager service to load the saved playlist file, with maxAge passed under the
        // MAX_AGE_MILLISECS extra. The reply comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver fall back to
        // expandPlaylist.
        Intent i = new Intent("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.action.LOAD", null,
                this, Podcast20409_PlaylistManager.class);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20409_playlist.json");
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateEpisodeMenu uses the playlist position as the item id and the action as the
        // group id, so the id picks the row and the group picks the action.
        final int menuId = item.getItemId();
        // The item id is the playlist position set in onCreateEpisodeMenu. The group id selects
        // the action.
        if (menuId != -1) {
            int index = menuId;
            int group = item.getGroupId();
            switch (group) {
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        // The share text is built by describeItem from the item's title, album,
                        // artist, date and uri. With no playlist or no item, a toast explains
                        // instead and nothing is shared.
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                String shareText = describeItem(playlistItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ActivityHelper.getActivityTitle(this, shareTargetId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Ringtone, notification and alarm share one flow. Without permission to write
                // system settings, the user is first sent to the system screen, which returns to
                // onActivityResult with request code 50. Otherwise the storage permission step
                // starts at once. The group number 1, 2 or 3 travels with the request.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // When the cache service is not bound, delete and the download actions
                            // below start it with an action intent carrying the uri, so the
                            // request still reaches it.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote, non-live items can be downloaded; AUTOPLAY is false here,
                        // unlike group 11.
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {

                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one. Android reuses an existing PendingIntent when the
                            // request code and the intent match, and that match ignores extras
                            // such as the track index.
                            int req = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist,
                                    index, audioItem.title, req);
                            // A null PendingIntent means playback could not be scheduled, which is
                            // reported as a toast; otherwise it goes to the cache service with
                            // AUTOPLAY true.
                            if (pendingIntent != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri, false,
                                            true, pendingIntent);
                                }
                                buildAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast20409");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 15:
                case 14:
                    // Stream and play both go through playTrack, which sends the same play intent
                    // for either entry.
                    playTrack(index);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20409");
                    break;

                case 16:
                    // Pause acts only when this row is the service's current item of this
                    // playlist. It is sent as a service start command using the service's own
                    // pause action.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Rewind works in two ways. For the playing item, the player seeks to 0 and
                    // the saved position is cleared. For any other item, only the saved position
                    // is cleared, so a later playTrack sends SEEK_TO 0. The list is redrawn only
                    // when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean active = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(index));
                        boolean reset = false;
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 6:
                    // Stores the item and opens dialog 3, whose onPrepareDialog starts the
                    // metadata lookup for pendingItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class; handled groups fall through to return
                    // true so dispatch stops here.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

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
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. Its reference is kept for
        // startRefreshProgress, and a refresh requested before the menu existed
        // (startProgressWhenReady) is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        // Applies the mode to the service and the local playlist, then writes its name under
        // "REPEAT_MODE" in the preferences file named after SoundBoardActivity; commit writes
        // synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A toast shows only for a non-empty label: the repeat indicator in onClick passes one,
        // and the repeat menu items pass null.
        if (label != null && label.length() > 0) {
            if (label != null && label.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(label);
                    toast.show();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean ret = true;
        // Below API 23 there is no runtime check for writing system settings, so true is returned;
        // from API 23 the user's grant is read with Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    private boolean hasTelephony() {
        // Returns false only for PHONE_TYPE_NONE; a missing TelephonyManager counts as having
        // telephony. setRingtoneOfType refuses the ringtone type when this is false.
        boolean ret = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }
        return ret;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Remembers the request, then asks the user to confirm. Cancel, any other button or
        // backing out clears the pending pair, so onActivityResult has nothing to resume.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog wires this one listener to both buttons, so the button id
                // picks the outcome.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        // Request code 50 ties the return from the settings screen to the matching
                        // case in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // resultCode is not consulted; the grant is read again. On success the flow moves
                // on to the storage permission step, otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // false means "not handled here" and sends the item to the base class at the end.
        boolean ret = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, then asks the manager to rebuild the playlist;
                // the result arrives as PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20409");

                ret = true;
                break;

            case R.id.goto_current_track:
                // Opens the episode screen for the current track of this playlist when the service
                // holds it; otherwise a toast says there is none. Either way the item counts as
                // handled.
                boolean isPlaylistValid = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    isPlaylistValid = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    if (isPlaylistValid && currentIndex != -1) {
                        intent = new Intent(this, Podcast20409_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        Podcast20409_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);

                        ret = true;
                    }
                }
                if (ret == false) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    ret = true;
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                ret = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_off:
                // The repeat items act only with a playlist; without one, ret stays false and the
                // item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;

            case R.id.share:
                // The service's now-playing text is preferred, unless it is empty or equals the
                // no_track placeholder, followed by a space and the current uri. Without an active
                // service, the playlist's current item is described instead, and with neither the
                // activity title fills the listening_to string.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityHelper.getActivityTitle(this, shareTargetId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                ret = true;
                break;

            default:
                break;
        }
        if (ret == false) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, date) uri" inside the listening_to string, leaving out
        // empty parts; the date is parsed by DateParser and formatted as a date with an
        // abbreviated month. Example: title "Ep", no album, artist "Ann" and no date give "Ep
        // (Ann) " followed by the uri.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    title += ")";
                }

                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // An item without a title yields just its uri, and a null item or an empty uri
                // leaves listening_to with empty text.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            Intent intent;
            int id = button.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the whole playlist to the service and starts at the playlist's current
                    // index, or 0 without a playlist, then logs a Play event.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20409");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, the command goes to the player. Otherwise
                // only the playlist's cursor moves and the rows are redrawn, so the highlight
                // changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as for previous; the local move passes AdvanceReason.MANUAL to
                // Playlist.next.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.indicator_shuffle) {
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's mode, or from OFF when there is no
                // playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced by
                // a toast through setRepeatMode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void setStatusText(String status) {
        // Stored so onSaveInstanceState can keep it. The view is looked up again when onStop or
        // playTrack has cleared titleView.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up on first use and cached; if it is missing, the text is
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here, before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoringTrackInfo = false;

        setToolbarTitle(R.string.Podcast20409_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not change its own size, so it can skip relayout
        // of itself on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores dialog texts, status and refresh flags after recreation.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A restored pendingItem counts as an interrupted info lookup; this flag, like
                // showingTrackInfo, makes a fresh playlist load below use a max age of 0.
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = getIntent();
        // Auto-play is read only on first creation, so rotating the screen does not start the
        // track again.
        if (incomingIntent != null && savedInstanceState == null) {
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // If the manager is not already loading, expandable playlists are requested through
        // loadPlaylistWithMaxAge, and the others are built right here from the resource arrays and
        // shown at once. If it is loading, a fresh start recomputes the flags, a recreated
        // activity keeps the restored ones, and the spinner shows when an expansion is under way.
        if (!Podcast20409_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast20409_track_types, R.array.Podcast20409_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000); with track info showing or
                // being restored, the age drops to 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same name, so both ways of building give the
                // playlist one name.
                builder.name = "Podcast20409/podcast_playlist_16";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast20409_track_files,
                        R.array.Podcast20409_track_titles, R.array.Podcast20409_track_descriptions,
                        R.array.Podcast20409_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20409_Episode";
                playlist = resourceBuilder.build();

                updateRecyclerView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast20409_track_types, R.array.Podcast20409_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast20409_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adView);

        // The rotation is read once, from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same ad layout once the base class signals a delayed
        // load.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode ret = Playlist.ShuffleMode.SEQUENTIAL;
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    private void restoreScrollPosition() {
        // Reads the "listIndex" written by savePlaybackState (0 when absent) from this activity's
        // own preferences and scrolls there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setRingtoneOfType(int trackIndex, int type) {
        // Checks in turn that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream and, for the ringtone type only, that the device has
        // telephony; each failure shows its own toast. On success, SetRingtoneService receives the
        // item, the playlist folder and the RingtoneManager type.
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Example: on a device whose phone type is NONE, TYPE_NOTIFICATION and
                        // TYPE_ALARM still pass, but TYPE_RINGTONE gets the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int r;
        // Any value other than the three RingtoneManager types throws IllegalArgumentException;
        // the callers in this class pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                r = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                r = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                r = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(r);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as not mounted.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    private void requestStorageAndSetRingtone(int type, int index) {
        // Second step of the flow. The pending pair is set again so a permission prompt can be
        // resolved later.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A confirm dialog explains first when the system says a rationale is due; otherwise
            // the system prompt comes directly. Either way the type (1, 2 or 3) is the request
            // code, so onRequestPermissionsResult knows which sound to set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType holds the type stored at the top of this
                                // method, so it serves as the same request code as the direct
                                // path.
                                ActivityCompat.requestPermissions(Podcast20409.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                }, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // With the permission already granted, the type is mapped to a RingtoneManager
            // constant and set at once; an unknown type stays -1 and nothing is set.
            int ringtoneType = -1;
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;

                default:
                    break;
            }
            if (ringtoneType != -1) {
                setRingtoneOfType(index, ringtoneType);
            }
            // The flow is finished here, so the pending pair is cleared.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestStorageAndSetRingtone, and the track index
        // comes from pendingTrackIndex. An empty grant array, as returned for an interrupted
        // request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, so a denied or unrelated result also ends the ringtone
        // flow.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message,
                                DialogInterface.OnClickListener clickListener,
                                DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share clickListener, which switches on the button id. The cancel listener
        // covers back presses and outside touches, which do not reach the click listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each id once through this method and calls
        // onPrepareDialog before every showing, while removeDialog discards the instance so the
        // next showDialog builds a new one. Dialog 2 shows track info, and dialog 3 is the spinner
        // during a lookup.
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog and a
                        // later save treat the dialog as closed.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener);

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the spinner stops the lookup task and forgets the item; with no task
                // running, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    private boolean isDifferentFromLastError(String html) {
        boolean isDifferent = true;
        // false for a null uri or for the uri stored in lastErrorHtml, true otherwise; after
        // recreation the comparison uses the restored value.
        isDifferent = html != null && !html.equals(lastErrorHtml);
        return isDifferent;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and the content view
                // exists.
                if (!showingTrackInfo) {
                    break;
                }

                final ScrollView scroller;
                if (trackInfoView == null) {
                    break;
                }
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, status and description sections shows its
                // heading, separator line and text when its string is non-empty, and is set to
                // GONE otherwise, so empty fields leave no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The offset is applied in a posted runnable because the ScrollView
                            // has not laid out its new text yet; scrolling at once could be
                            // clamped to the old content height.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Dialog 3 picks a lookup by item kind: live streams use RemoteTrackInfoTask,
                // assets use AssetMetadataTask over a file descriptor, and anything else uses
                // StreamMetadataTask on the uri. The running task is kept in pendingTask so a
                // cancel can stop it.
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // Example: a live stream whose previous lookup came back empty has its uri
                        // in lastErrorHtml, so the dialog goes straight to showTrackInfo with
                        // empty info and no new request.
                        if (isDifferentFromLastError(trackItem.uri)) {
                            pendingItem = trackItem;
                            RemoteTrackInfoTask.DownloadListener callback = new RemoteTrackInfoTask.DownloadListener() {
                                @Override
                                public void onError(String url, int code) {
                                }

                                @Override
                                public void onStreamInfo(StreamInfo trackInfo) {
                                    // Empty info is detected by identity with the shared empty
                                    // instance. For that result the uri is remembered so the next
                                    // attempt is skipped, and the dialog still opens with the
                                    // item's own title and description.
                                    if (trackInfo != StreamInfo.empty()) {
                                        showTrackInfo(trackItem, trackInfo);
                                    } else {
                                        lastErrorHtml = trackItem.uri;
                                        showTrackInfo(trackItem, StreamInfo.empty());
                                    }
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[] {trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = trackItem;
                        TrackInfoListener callback = new TrackInfoReceiver(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;
                            try {
                                String path = trackItem.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                // A failed open clears the lookup and closes the spinner in a
                                // posted runnable, so removeDialog runs after onPrepareDialog has
                                // returned.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[] {trackItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, TrackInfoFailure is posted to the handler.
                    if (handler != null) {
                        handler.post(new TrackInfoFailure(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The lookup state is cleared at once, so a save from now on does not record an active
        // lookup.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // On the handler's thread the spinner is swapped for dialog 2 with freshly filled
            // fields, and the scroll offset is reset to 0 for the new text.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastError(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String status;
        // Real stream info and the empty instance lead to different texts; a null info also takes
        // the plain path.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", two platform line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            // The status section lists online state (status not 0 means online), current and
            // unique listeners, peak, maximum and bitrate, one per line.
            status = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are set empty, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track shows only when the service holds this playlist and the playlist has
        // a current index, the same test its handler applies.
        MenuItem infoItem = menu.findItem(R.id.goto_current_track);
        if (infoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistValid = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isPlaylistValid && currentIndex != -1) {
                    visible = true;
                }
            }
            infoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            // For manager-backed playlists, a restart checks the manager's status: EXPANDED
            // expands again, and SAVED reloads the file with the 24-hour age. Any other status
            // changes nothing here.
            PlaylistStatus status = Podcast20409_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    // Called when our activity has been made visible to the user
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE creating it when needed; the
        // START action and player type 2 ride on the bind intent.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running as a started service
        // after onStop unbinds; BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            Intent bindIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(bindIntent);
            bindService(bindIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // When it is still bound from before, only the cache-file calls are repeated.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20409_cache.dat");
        }

        IntentFilter filter;
        // Receivers are registered here and unregistered in onStop, so broadcasts reach this
        // screen only while it is started.
        if (cacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause, the first callback as the
        // screen leaves the front.
        savePlaybackState();

        configRetained = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is the saved position; -1, meaning no row is fully
            // visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's state name and current index are stored alongside it, and
                        // commit writes synchronously.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pendingItem means dialog 3 was mid-lookup; onCreate treats it as a reason to reload
        // with a max age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-backed playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Podcast20409_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the services go away; it holds its own copies of the
        // references, and the cancel lets its loop stop early.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a bind still in flight, and both flags are reset so the next
        // onStart binds again.
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter drops the cache service before audioCacheService is nulled, so rows stop
        // reading it; requestSave gets the service reference as it is before the field is cleared.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheServiceBound || cacheServiceStarting) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are cleared so later lookups fetch them again; stopRefreshProgress also clears
        // startProgressWhenReady.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, and the service reference kept after onStop is
        // finally dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // The views this class looks up by id, such as recycler, contentAdLayout, track_title and
        // time_current, come from this layout.
        setContentView(R.layout.audio_main);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaylistValid = false;
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isPlaylistValid is computed against the old playlist, before the field is
                // replaced; a service with no playlist also counts as valid.
                isPlaylistValid = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist gets repeat OFF and the shuffle mode from resolveShuffleMode,
                // whatever it carried when it was saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Podcast20409_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The field is replaced first, so syncServicePlaylist's comparison with the
                    // field compares against the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecyclerView();

                    // Written back to the playlist file through the manager right after the load.
                    savePlaylist();

                    if (isPlaylistValid) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist was loaded, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding; the spinner stops either way.
                isPlaylistValid = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Podcast20409_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecyclerView();

                    if (isPlaylistValid) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here, stopping
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void expandPlaylist() {
        // A playlist built without tracks, carrying the name, the modes and the episode class,
        // goes into the manager's static slot. The EXPAND intent carries the resource array ids
        // and the playlist file name.
        Intent i = new Intent("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast20409_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast20409/podcast_playlist_16";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20409_Episode";

        Podcast20409_PlaylistManager.setLoadedPlaylist(builder.build());
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast20409_track_files);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast20409_track_titles);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast20409_track_descriptions);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast20409_track_types);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20409_playlist.json");
        // The manager is told to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshProgress();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the loaded one below.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist differs from the field, which callers have already
                // set to the loaded playlist, the service's current item is located in the new
                // list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist altogether stops here, and the service keeps its own.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3 playing X, and the reloaded list has X at
                    // index 4. Index 3 holds a different item, so indexOf finds 4 (or indexOfUri
                    // when the object differs), and the loaded playlist is set to 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the player's state so the rows show it.
                loadedPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.action.SAVE", null,
                this, Podcast20409_PlaylistManager.class);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20409_playlist.json");

        // The playlist goes through the manager's static slot, and the intent names only the file;
        // the result arrives as PLAYLIST_SAVED.
        Podcast20409_PlaylistManager.setLoadedPlaylist(playlist);

        startService(i);
    }

    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with the row layout. Later calls swap its playlist
        // and hand over the cache service only when one is bound, so a missing service does not
        // clear one the adapter already has.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast20409);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheService(audioCacheService);
                }
            }
        }

        // The saved scroll position is restored after each adapter update.
        restoreScrollPosition();

        // Without a playlist or a service nothing is consumed, and onServiceConnected handles the
        // pending requests later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The auto-play track starts only when the player is stopped, or paused on another
                // playlist, so it does not interrupt playback or a paused episode of this
                // playlist; the request is dropped either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a start request, the method returns here and the flag is left as it is.
                if (!startPlaybackPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            startPlaybackPending = false;
        }
    }

    private void startRefreshProgress() {
        // Before the menu exists there is no item to expand, so the flag records the request and
        // onCreateOptionsMenu starts it; once the item expands, the flag is false.
        boolean b = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            b = false;
        }
        startProgressWhenReady = b;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's cursor moves first, then the item is looked up through the adapter;
            // with no adapter, or no item at that index, nothing is sent.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // A saved position of 0 or more goes along as SEEK_TO, so an episode resumes
                    // where it stopped.
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress >= 0) {
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);

                titleView = null;
                // When the connection is not up, the play intent is also used for a bind, and
                // audioServiceStarting lets onStop unbind it.
                if (!audioServiceBound) {
                    audioServiceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private boolean isDownloadable(String key) {
        // true for any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, STOPPED,
        // PAUSED, STREAMING and a null result all allow a download; false without a cache service.
        boolean found = false;
        if (audioCacheService != null) {
            final CacheItem.CacheState status = audioCacheService.getStatus(key);
            if (status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING) {
                found = true;
            }
        }
        return found;
    }

    private boolean isDownloading(String key) {
        // true only for the DOWNLOADING state; false without a cache service.
        boolean found = false;
        if (audioCacheService != null) {
            final CacheItem.CacheState status = audioCacheService.getStatus(key);
            if (status == CacheItem.CacheState.DOWNLOADING) {
                found = true;
            }
        }
        return found;
    }

    private boolean isStreamable(String key) {
        // Example: a QUEUED item can still be streamed, while one that is STREAMING, DOWNLOADING,
        // DOWNLOADED or PLAYING cannot; false without a cache service.
        boolean found = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(key);
            if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                found = true;
            }
        }
        return found;
    }

    private static String buildAnalyticsEventName() {
        // Returns "podcast_event".
        String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws all rows, so each row reflects the new cache state.
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast20409.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two cache files this activity selects trigger a fresh sync and a
                // redraw.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast20409_cache.dat"))) {
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                // Error messages from the cache service show as a long toast when they are
                // non-empty.
                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast20409.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the bound player holds this playlist, so another
            // screen's playback does not touch these rows.
            boolean isPlaylistValid = isPlayingCurrentPlaylist();

            if (!isPlaylistValid) {
                return;
            }

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                // A state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // The error message goes to the title view through setStatusText, which also keeps
                // it for the saved state.
                String text = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Reconciles the cache states of the playlist's items with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast20409.this.playlist;
            AudioService audioService = Podcast20409.this.audioService;
            boolean changed = false;
            // A local copy is used, since onStop may clear the field while this runs.
            AudioCacheService audioCacheService = Podcast20409.this.audioCacheService;
            // Nothing is synced without a playlist and a cache service, and the result is then
            // false.
            if (playlist != null && audioCacheService != null) {
                // Both flags are read once for the whole run; when the first is false, every
                // file-existence test below fails.
                boolean wifiAvailable = NetworkPolicy.isCacheAvailable();
                boolean mobileAllowed = NetworkPolicy.isDownloadAllowed();
                AudioItem syncItem;
                if (audioService != null) {
                    boolean playlistValid = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds another playlist, the sync item is AudioItem.empty()
                    // instead of the player's item.
                    syncItem = playlistValid ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop stops
                    // it between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSyncItem = audioItem.isSameAs(syncItem);

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Pinned items whose file is missing lose the pin.
                                if (cacheItem.pinned) {
                                    boolean fileExists = wifiAvailable &&
                                            audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Unpinned DOWNLOADED items are pinned when the file exists
                                    // and drop to NONE when it does not. Example: a DOWNLOADED,
                                    // unpinned item whose file was removed from disk is set to
                                    // NONE and shows as not downloaded.
                                    boolean fileExists = wifiAvailable &&
                                            audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads start from here when downloads are allowed and
                                // the item is remote and not live.
                                if (mobileAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean canDownload = audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream();
                                    if (canDownload) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on an item the player is not on
                                    // becomes STOPPED.
                                    if (!playlistValid || !isSyncItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other player state its mark is left untouched.
                            if (playlistValid && isSyncItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the pin and file checks run, and play marks are not
                    // changed.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = wifiAvailable &&
                                            audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiAvailable &&
                                            audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audioCacheService.setPinned(uri, true);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // true when any state was written, which makes onPostExecute redraw.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // The redraw happens only for a run that changed something and was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title,
                                                int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, index, title);
        int flags = 0;
        // Flags are 0 and the request code is the caller's. Because PendingIntent matching ignores
        // extras, a distinct request code is what keeps two of these with different indices apart.
        PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode, playIntent, flags);

        return playPendingIntent;
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context,
                AudioService.class);
        // PLAY command for AudioService carrying the index, player type 2, the playlist id, the
        // manager prefix and a non-empty title.
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20409_PlaylistManager.getPackagePrefix());
        if (title != null && title.isEmpty() == false) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        }

        // A PendingIntent for the manager's load of Podcast20409_playlist.json is nested in the
        // play intent with its own request code, so the receiver of the play command has a way to
        // start that load.
        Intent loadIntent = Podcast20409_PlaylistManager.createLoadIntent(context, "Podcast20409_playlist.json");
        int requestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }
}
