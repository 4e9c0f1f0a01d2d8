/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and set-as-sound
 * actions through two bound services: an audio player service and an audio cache service. A third
 * service, the playlist manager, is reached only through start intents. onCreate either builds the
 * playlist straight from string-array resources or asks the playlist manager to load or expand it;
 * the answer comes back as a local broadcast, and PlaylistManagerReceiver stores the list, hands
 * it to the player and refreshes the adapter. onStart binds both services and registers four local
 * receivers; onStop saves, cancels the cache sync, unbinds and unregisters, so the service fields
 * are only usable between those two calls. CacheSyncTask reconciles cache entries with files on
 * disk and with the player's current track on a worker thread. Menu item group ids tie the
 * long-press menu built in onCreateEpisodeMenu to the handlers in onContextItemSelected.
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
import java.util.Date;

/**
 * The activity listens for clicks on the transport buttons and for two PlaylistAdapter callbacks:
 * a row click opens the episode screen, and a row long-press builds a context menu whose choices
 * come back through onContextItemSelected.
 */
public class Podcast20407 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * The same playlist file name goes with every load, save and expand request to the playlist
     * manager, and with the load intent embedded by buildPlayIntent, so all of them read and write
     * one stored list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast20407_playlist.json";
    /**
     * Cache file this activity preloads beside the default one; a LOADED broadcast starts a cache
     * sync only when it names one of these two files.
     */
    private static final String CACHE_FILENAME = "Podcast20407_cache.dat";
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound request once the user comes back.
     */
    private static final int REQUEST_CODE_SAVE_SETTINGS = 50;

    /**
     * Key under which setRepeatMode stores RepeatMode.name() in the shared preferences file named
     * after SoundBoardActivity.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // state saving keys
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Key for the parcelable item whose information was still being fetched (trackInfoItem);
     * onCreate treats its presence as a track-info dialog to restore.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Saved only while the info dialog is showing and its scroll view exists; onCreate reads it
     * with a default of 0.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Carries refreshInProgress across recreation so a refresh spinner requested before the menu
     * existed is still shown once the menu is built.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * True when Playlist.isExpandable reports that the track arrays can be expanded; this decides
     * between loading through the playlist manager and building the list from resources, and it
     * gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the player is reachable; onCreate sets it false, and the
     * service connection and refreshAdapter both clear it after acting.
     */
    private boolean playFirstOnConnect;

    /**
     * Read only by onCreateEpisodeMenu: while it is false, the download and download-and-play
     * entries are never added for remote uncached items.
     */
    private static boolean downloadAllowed;
    /**
     * Set while the activity is being retained across a configuration change
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu, kept so the spinner can be expanded or collapsed later;
     * it is null before the menu exists or when no refresh action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should show while refreshItem is still null;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean refreshActionNeeded;
    private boolean showShareAction;

    /**
     * Current list shown by the adapter. It is replaced by each loaded or expanded list, and by
     * the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private LoadTask pendingInfoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last status message, kept so onCreate can put it back into the title view after recreation.
     */
    private String statusText;

    /**
     * Pending set-as-sound request: group 1 is ringtone, 2 notification and 3 alarm, with -1
     * meaning none. The group doubles as the runtime permission request code, which is why
     * onRequestPermissionsResult switches on 1 to 3.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so the initializer only
     * holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick repeated presses replace its text rather than
     * queueing a new toast each time.
     */
    private Toast toast = null;

    private int mutedFlags = -536870913;

    private int ignoredFlags = -536870913;

    /**
     * Handle to the audio service and whether it is connected
     */
    private AudioService audioService;
    /**
     * audioServiceBinding is set before bindService and audioServiceConnected in
     * onServiceConnected. onStart binds only when neither is set, and onStop unbinds when either
     * is set, so a bind still in progress is released as well.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceBinding = false;

    /**
     * These three flags gate context-menu groups 1 to 3; a choice whose flag is false does
     * nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * Gates both the Share entry added by onCreateEpisodeMenu and its handling as group 4.
     */
    private boolean shareEnabled = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Our handle to the Audio Cache Service
     */
    private AudioCacheService audioCacheService;
    /**
     * Bound and binding flags for the cache service, with the same protocol as the audio service
     * pair: set in onStart, cleared in onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent sync task. Every connect or LOADED broadcast replaces it with a new task, and
     * onStop cancels only the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it from ActivityHelper.getActivityIndex, and it is
     * passed to getActivityTitle when share text needs a fallback.
     */
    int appColor = -1;

    // deep link handling, play this track automatically when it becomes available
    private int autoPlayTrack = -1;

    /**
     * Starts the playlist manager with the LOAD action for PLAYLIST_FILENAME and the given maximum
     * age. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver; the second case triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.action.LOAD",
                null, this, Podcast20407_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                Podcast20407.PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the PLAY start intent for AudioService with the track index, player type 2, the
     * playlist id when a list is given, the manager's action prefix and an optional title. It also
     * attaches a PendingIntent wrapping the manager's load intent for the same playlist file. That
     * PendingIntent takes a fresh RequestCodes.next() value, so separate calls do not collapse
     * into one PendingIntent.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String label) {
        final Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

        if(playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20407_PlaylistManager.getActionPrefix());

        // The title extra is left out for a null or empty label rather than sent as an empty
        // string.
        if(label != null && !label.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", label);
        }

        final Intent loadIntent = Podcast20407_PlaylistManager.createLoadIntent(context,
                Podcast20407.PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent under the caller's request code;
     * context-menu group 11 hands it to the cache service as the play-when-downloaded action.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int index,
                                              String label, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, label);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Reacts to cache-service broadcasts registered in onStart: it redraws rows, reports deletions
     * and errors, and starts a sync once a cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A status change may affect any row's download indicator, so the whole adapter is
            // redrawn.
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

                if (fromUri != null && !fromUri.isEmpty()) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (playlist != null) {
                        final int id = playlist.indexOfUri(fromUri);
                        if (id != -1) {
                            Toast.makeText(Podcast20407.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                // start sync task
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two cache files this activity selects trigger a sync. A null filename
                // or any other file is ignored, which keeps other screens' cache loads from
                // touching this list.
                if (filename != null && (filename.equals(DEFAULT_CACHE_FILENAME)
                        || filename.equals(CACHE_FILENAME))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do for a cancelled task
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are toasted only when the message is non-empty.
                final String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null && !message.isEmpty()) {
                    Toast.makeText(Podcast20407.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two results of SetRingtoneService; neither branch takes any
     * action, so the outcome is not shown to the user from here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do once the sound is set
            } else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }

    /**
     * Receiver to get status updates from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // isPlayingThisPlaylist is false when the service is unbound or has a different list,
            // so state, position and error broadcasts for other playlists never touch this screen.
            if(!isPlayingThisPlaylist()) {
                // ignore messages that don't refer to us
                return;
            }

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // move the seekbar
                if (seekBar != null) {
                    // The position extra is in milliseconds, since it is formatted with
                    // formatDurationMillis; a missing extra reads as 0. The time view is looked up
                    // lazily and cached in currentTimeView.
                    int seekPos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(seekPos));
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not used here
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do on a track change
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // The error is shown through setStatusText, which also stores it in statusText so
                // it survives recreation.
                String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null) {
                    // show the error as the status text
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Polls the player for its position and mirrors it in the seek bar and time label. It re-posts
     * itself on the seek bar every 1000 ms only while the service reports playing, so it stops on
     * its own at pause or stop and must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(audioService != null && seekBar != null) {
                final int seekPos = audioService.getPosition();
                if(seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(seekPos));
                    }
                } else {
                    // A position of -1 means the player has none to report; the bar is given -1 as
                    // is and the label is reset to 0:00.
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }

                }
                if(audioService.isPlaying()) {
                    // only update if playing
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Created on the main thread during construction, so runnables posted from task callbacks
     * (showTrackInfo, the asset-error path) run their dialog and toast work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Background pass that brings the cache service's per-URI records in line with the files on
     * disk and with what the player is doing; onPostExecute redraws the list only if a record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Walks the playlist once. For each cached URI it validates pinned and downloaded entries
         * against their files, re-requests queued downloads and clears stale playing states, then
         * writes the live state of the current track. Without a bound player only the file checks
         * run. Returns whether any record was changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast20407.this.playlist;
            AudioService audioService = Podcast20407.this.audioService;
            // runs on worker thread
            boolean changed = false;
            final AudioCacheService audioCacheService = Podcast20407.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {

                // Both policy answers are read once per pass, so every row in one run is judged
                // against the same network policy.
                final boolean cacheAllowed = NetworkPolicy.isCacheAvailable();
                final boolean streamAllowed = NetworkPolicy.isDownloadAllowed();
                // check which AudioCache statuses are not matching
                if (audioService != null) {
                    // When the service is on another list, curTrack becomes AudioItem.empty(), so
                    // isPlayingTrack is false for every row and no row receives a live player
                    // state.
                    final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem curTrack = sameList ? audioService.getCurrentItem() : AudioItem.empty();

                    final int size = playlist.size();

                    // The loop checks isCancelled on each step, so the cancel issued in onStop
                    // ends the pass early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String fromUri = item.uri;
                        boolean isPlayingTrack = item.isSameAs(curTrack);

                        // check to see if this is available in the audio cache
                        if (audioCacheService.contains(fromUri)) {
                            final CacheItem audioCacheItem =
                                    audioCacheService.getItem(fromUri);

                            // A pinned entry stays pinned only if the file it names can really be
                            // used; otherwise it is unpinned so the track can be downloaded again.
                            if (audioCacheItem.pinned) {
                                // The file counts as available only when the cache is allowed by
                                // policy, the file name is non-empty and getFilePath(fileName)
                                // exists. For example, with cacheAllowed false, every pinned entry
                                // in the list is unpinned on this pass.
                                boolean actuallyAvailable = cacheAllowed
                                        && audioCacheService != null
                                        && audioCacheItem.fileName != null
                                        && audioCacheItem.fileName.length() > 0
                                        && new File(audioCacheService
                                        .getFilePath(audioCacheItem.fileName)).exists();

                                // If not actually available, then remove so it can be
                                // re-downloaded
                                if (!actuallyAvailable) {
                                    audioCacheService.setPinned(fromUri, false);
                                    changed = true;
                                }
                            } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // marked as downloaded, check that the file is really there
                                boolean actuallyAvailable = cacheAllowed
                                        && audioCacheService != null
                                        && audioCacheItem.fileName != null
                                        && audioCacheItem.fileName.length() > 0
                                        && new File(audioCacheService
                                        .getFilePath(audioCacheItem.fileName)).exists();
                                // A downloaded but unpinned entry is pinned when its file exists
                                // and otherwise reset to NONE; either way changed is set, so the
                                // adapter is redrawn.
                                if (actuallyAvailable) {
                                    audioCacheService.setPinned(fromUri, true);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState
                                            .NONE);
                                }
                                changed = true;
                            }
                            // current state in the Audio Cache list item
                            final CacheItem.CacheState state = audioCacheItem.state;

                            // A QUEUED remote entry is asked for again only when downloads are
                            // allowed; live streams are skipped because they have no file to
                            // fetch.
                            if (streamAllowed && state == CacheItem.CacheState.QUEUED) {
                                // request the queued download again
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {

                                // A PLAYING or STREAMING record for any row other than the track
                                // this list is playing in the service is stale and is set to
                                // STOPPED. For example, after the player moved from row 2 to row
                                // 3, row 2 becomes STOPPED here.
                                if (!sameList || !isPlayingTrack) {
                                    audioCacheService.setStatus(fromUri, CacheItem
                                            .CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record then follows the player: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused. A stopped player leaves the
                        // record as the earlier steps left it.
                        if (sameList && isPlayingTrack) {
                            // update the cache status of the current track from the player
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState
                                            .STREAMING);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState
                                            .PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // make sure the audio cache statuses look sane
                    final int size = playlist.size();
                    // Without a player only the pinned and downloaded file checks run; PLAYING and
                    // STREAMING records are left untouched because nothing is known about them.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String fromUri = item.uri;

                        if (audioCacheService.contains(fromUri)) {
                            final CacheItem audioCacheItem =
                                    audioCacheService.getItem(fromUri);

                            if (audioCacheItem.pinned) {
                                boolean actuallyAvailable = cacheAllowed
                                        && audioCacheService != null
                                        && audioCacheItem.fileName != null
                                        && audioCacheItem.fileName.length() > 0
                                        && new File(audioCacheService
                                        .getFilePath(audioCacheItem.fileName)).exists();

                                if (!actuallyAvailable) {
                                    audioCacheService.setPinned(fromUri,
                                            false);
                                    changed = true;
                                }

                            } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean actuallyAvailable = cacheAllowed
                                        && audioCacheService != null
                                        && audioCacheItem.fileName != null
                                        && audioCacheItem.fileName.length() > 0
                                        && new File(audioCacheService
                                        .getFilePath(audioCacheItem.fileName)).exists();

                                if (actuallyAvailable) {
                                    audioCacheService.setPinned(fromUri, true);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem
                                            .CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // the cache service is not bound but we still have a playlist
            }

            // Only a set changed flag makes onPostExecute redraw the list.
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task does not touch the views, which onStop may already have detached.
            if (isCancelled()) {
                return;
            }

            // only refresh the adapter when something actually changed
            if (changed) {
                // The adapter is redrawn only when a record changed and the RecyclerView exists.
                if (recyclerView == null) {
                    return;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The binder is cast to WeakBinder and its reference yields the service instance; what
        // happens next depends on the list the service already holds.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            audioService = (AudioService) binder.reference.get();
            audioServiceConnected = true;

            if(playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();

                // The service's list decides the case. With no list or an empty one, the service
                // is given this activity's list. With the same playlist, this activity adopts the
                // service's instance so row states match what is playing. With a different list,
                // the service is left alone.
                if(curPlaylist == null || curPlaylist.size() == 0) {
                    // service idle, hand it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if(playlist.isSamePlaylist(curPlaylist)) {
                    // replace our current playlist with the one running in the service
                    // to keep everything in sync
                    playlist = curPlaylist;

                    // Player type 2 is the value this activity uses for every request; the same
                    // constant goes with all play intents and service hand-offs.
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(curPlaylist);
                    }
                }

                //kick cache sync task
                cacheSyncTask = new CacheSyncTask();
                // Each connection starts a fresh cache sync so row states reflect the player that
                // has just become reachable.
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A deep-linked track takes precedence over playFirstOnConnect. Both requests are
                // cleared once acted on, so a later reconnect does not replay them.
                if(autoPlayTrack >= 0) {
                    // force play the requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if(playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The options menu is rebuilt because the visibility of goto_current_track depends on
            // the now-available service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the connected flag is cleared here; audioService is left as it was.
            audioServiceConnected = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On each connection the service switches to the default cache file and preloads this
        // activity's file, so the LOADED broadcast that passes the filename check in
        // AudioCacheServiceReceiver can follow.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            final WeakBinder binder = (WeakBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            audioCacheBound = true;

            audioCacheService.switchFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);

            // If the player is already on this playlist it is marked active again once the cache
            // is available.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter receives the service so its rows can show cache states, and a sync is
            // then started against the new binding.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheService(audioCacheService);
            }

            // kick cache sync task
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Losing the cache service clears the bound flag and the adapter's cache reference; the
        // (LoadTask) cast selects which setCacheService overload receives null.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            pendingInfoTask = null;

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheService((LoadTask) null);
            }
        }
    };

    /**
     * Each run toggles the time label between visible and invisible using blinkVisible, so
     * repeated runs make it blink; nothing happens while the label has not been looked up.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen. It is cleared by that
     * dialog's OK and cancel listeners and saved across recreation so the dialog can be restored.
     */
    boolean showingTrackInfo;
    /**
     * hasNewHtml treats a URI equal to this value as having nothing new; the value is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared in showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose information is being fetched while the progress dialog (id 3) runs.
     * onPrepareDialog reads it to choose a task, and showTrackInfo clears it once results arrive.
     */
    AudioItem trackInfoItem;
    /**
     * The text fields below hold the contents of the track-info dialog. They are filled by
     * showTrackInfo, drawn by onPrepareDialog and round-tripped through the saved state so the
     * dialog looks the same after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Records the group and index first, because the rationale dialog, the permission result and
     * the settings result all resume from these fields. With storage permission already granted,
     * the sound is set at once and the request cleared. Otherwise the user sees a rationale or the
     * system prompt, with the group as request code.
     */
    private void setSoundWithPermission(final int permissionGroup, final int position) {
        pendingPermissionGroup = permissionGroup;
        pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the positive button goes on to the system prompt. Negative, or any
                        // other button, drops the pending request so a later grant does not set a
                        // sound the user declined.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // user doesn't want to grant permission
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast20407.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // no rationale needed, request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionGroup);
            }
        } else {
            // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm. Any other value sets
            // nothing, and the pending request is cleared in every case.
            switch (pendingPermissionGroup) {
                case 1:
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog without a button goes to the separate cancel listener.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        final android.support.v7.app.AlertDialog.Builder
                builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationale);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        final Dialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException. setAsSound only passes values taken from the group switch or the
     * permission result.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException
                        ("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getPodcastEventName() {
        final String flavor = "Podcast";
        return flavor.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it
     * afterwards; the new list comes back as PLAYLIST_EXPANDED. The refresh spinner is shown here
     * and hidden by the receiver on expansion or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast20407_PlaylistManager.class);

        // The builder gets no tracks here; its settings describe the list, and it becomes the
        // manager's current playlist before the EXPAND request is sent.
        final Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(Podcast20407.this);

        // This id must match the one used in onCreate so isSamePlaylist treats both builds as the same
        // playlist.
        builder.name = "Podcast20407/podcast_playlist_28";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20407_Episode";

        final Playlist playlist = builder.build();

        Podcast20407_PlaylistManager.setCurrentPlaylist(playlist);

        // The four array ids give the files, titles, descriptions and types of the tracks.
        // SAVE_AFTER_EXPANDING asks the manager to store the result, which is why the
        // PLAYLIST_EXPANDED branch does not save it again.
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast20407_track_files);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast20407_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast20407_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast20407_track_types);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                Podcast20407.PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Completes a metadata request. Task state is cleared immediately, and the dialog work is
     * posted to the main-thread handler: the progress dialog (id 3) is removed, the info fields
     * are filled and the info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // With no info, or the shared empty instance, only the item title is shown and
                    // the statistics block is blanked.
                    if (info == null || info == StreamInfo.empty()) {
                        // no stream metadata available
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // build the string here instead of making the user of this dialog do it
                        final String lineSeparator =
                                System.getProperty("line.separator");

                        // A non-empty song title goes under the item title after a blank line. For
                        // example, "Episode 5" with song "Intro" becomes "Episode 5", an empty
                        // line, then "Intro".
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status line reads online for any non-zero info.status and offline
                        // for 0.
                        final String status = getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        final String currentListeners =
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners);
                        final String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        final String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // Status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate are joined with the platform line separator, five lines in
                        // all.
                        trackInfoShoutcast = status + lineSeparator
                                + currentListeners + lineSeparator
                                + peakListeners + lineSeparator
                                + maxListeners + lineSeparator
                                + bitrate;
                    }

                    // Artist, album and year are cleared so values from an earlier item are hidden
                    // by onPrepareDialog; the scroll position restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // hands a freshly loaded playlist over to the audio service, keeping the current track
    private void handOffPlaylistToService(Playlist newPlaylist) {
        // Passes a newly loaded list to the player while keeping its current track. If the service
        // holds a list that is not equal to this.playlist and is not the same playlist as the new
        // one, the method returns and the service keeps its list. Otherwise the new list is
        // pointed at the track being played, takes the service's playback state and is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Current-track matching only runs when the service's list differs from this
                // activity's; an equal list keeps its index as it is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // same list, move the current index to the track being played
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list holds the same item
                    // there. Otherwise the item is looked up first by identity, then by URI. For
                    // example, if one episode was inserted at the top, the playing item moves from
                    // index 3 to 4 and indexOf finds 4.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist
                            .getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service already had a list, so
                // onCreateEpisodeMenu can read playlist.state without asking the service.
                newPlaylist.state = audioService.getPlaybackState();
            }

            // assign this new playlist to the player service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace the current one
     * and go to the player; a missing saved list triggers an expansion; an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String activity = intent.getAction();

            if ("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(activity)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflePlayback = getPlaybackOrder();
                Playlist newTrackList =
                        Podcast20407_PlaylistManager.getCurrentPlaylist();

                // Computed before playlist is replaced, so it tells whether the service had no
                // list or was on the old version of this one.
                boolean playerPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                if (newTrackList != null) {
                    playlist = newTrackList;
                    // A newly loaded list always starts with repeat OFF and the shuffle order from
                    // getPlaybackOrder, whatever mode was saved with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shufflePlayback;

                    handOffPlaylistToService(playlist);

                    refreshAdapter();
                    // A loaded list is saved straight back, which also makes it the manager's
                    // current playlist.
                    savePlaylist();

                    // When the service had no list or was on this one, the new list is installed
                    // again after the hand-off.
                    if(playerPlaylist) {
                        // playlist was actively playing, so reset it into the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // make sure options menu is up to date
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(activity)) {
                // Nothing saved, or nothing recent enough, so the list is rebuilt from resources
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(activity)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflePlayback = getPlaybackOrder();
                Playlist newTrackList =
                        Podcast20407_PlaylistManager.getCurrentPlaylist();

                boolean playerPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                if (newTrackList != null) {
                    playlist = newTrackList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shufflePlayback;

                    handOffPlaylistToService(playlist);

                    refreshAdapter();

                    if(playerPlaylist) {
                        // playlist was actively playing, so reset it into the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // make sure options menu is up to date
                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when no expanded list was available, so it does not
                // keep spinning.
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(activity)) {

            } else if ("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.ERROR".equals(activity)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra must be a PlaylistStatus constant name, because
                    // Enum.valueOf throws IllegalArgumentException for any other string. Only
                    // ERROR_EXPANDING gets a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Yields Playlist.ShuffleMode.SEQUENTIAL, the value the local starts with. Playlists built
     * here and the shuffle toggle in onClick take their order from this result.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache service, then restores the saved scroll position. It then handles a pending deep-link
     * track or play-first request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first adapter may get a null cache service; cacheServiceConnection supplies the
        // service later through setCacheService.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter =
                    new PlaylistAdapter(this, Podcast20407.this,
                            Podcast20407.this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast20407);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        // The scroll position is restored after the data changes so it applies to the rows just
        // set.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // there is a track requested for autoplay
                boolean current = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                // The && binds tighter, so playback starts when the player is stopped, or when it
                // is paused on another list. For example, with autoPlayTrack 2 and the player
                // paused on this same list, nothing plays, but the request is still cleared.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !current) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playFirstOnConnect) {
                // With neither request pending, the method returns early and playFirstOnConnect
                // stays false.
                return;
            } else {
                boolean current = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !current) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }


    /**
     * Reads the row index stored by saveScrollPosition from the activity-private preferences; it
     * defaults to 0, the top of the list.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index. commit writes synchronously, so the values are
     * stored before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Selects the row, then asks the player to play it through a start intent carrying the index.
     * The item is taken from the adapter, so nothing is played while there is no adapter or no
     * item at that position. A service that has not been bound yet gets bound with the same
     * intent.
     */
    private void playTrack(final int position) {
        // select the row in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // If recyclerView has no adapter, item stays null and nothing is played, though the list's
        // current index has already moved.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                final Class<? extends AudioService> svc = audioService.getClass();

                final Intent svcIntent = new Intent(audioService.getPlayAction(),
                        null, this, svc);
                svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);

                // A stored cache position of 0 or more is sent as SEEK_TO so playback resumes
                // where the user left off; a negative value means none is stored.
                if (audioCacheService != null) {
                    final int cachePosition;
                    if ((cachePosition = audioCacheService.getProgress(item.uri))
                            >= 0) {
                        svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO",
                                cachePosition);
                    }
                }

                startService(svcIntent);

                // forces the track title view to be looked up again
                trackTitleView = null;

                // This branch only runs when a service object exists but is not connected; the
                // bind uses the play intent just started.
                if (!audioServiceConnected) {
                    audioServiceBinding = true;
                    bindService(svcIntent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist when each exists, then stores its
     * name in preferences. The toast is shown only when a message is given, so the options menu,
     * which passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // remember the repeat mode in shared preferences
        SharedPreferences.Editor edits;
        // A preferences file named after SoundBoardActivity, not the activity-private preferences
        // that hold the scroll position.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            edits = prefs.edit();
            if (edits != null) {
                edits.putString(PREF_REPEAT_MODE, mode.name());
                edits.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // toast the repeat mode if a message is supplied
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
    }

    /**
     * Stores the text for the saved state and shows it in the title view, looking that view up
     * again after playTrack or onStop cleared the cached reference.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml; true for any other URI.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // request write settings permission
    private void requestWriteSettingsPermission(final int permissionGroup, final int position) {
        // Stores the pending request, then explains why write-settings access is needed. On OK,
        // the system screen for this package opens with REQUEST_CODE_SAVE_SETTINGS, and
        // onActivityResult resumes the request from these fields.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593" +
                                        ".app578365"));
                                startActivityForResult(intent, REQUEST_CODE_SAVE_SETTINGS);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) the permission to write system settings is granted at install, so true is
     * returned without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when there is no telephony manager or the phone type is anything other than
     * PHONE_TYPE_NONE. For example, a device reporting PHONE_TYPE_NONE gets false, and setAsSound
     * then refuses to set a ringtone.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: mounted external storage, a loaded playlist, a valid index, not a live
     * stream, and, for ringtones, a phone radio. The first failing check shows its own toast and
     * stops. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the sound type.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (selectedItem != null) {
                    // don't set ringtone if item is a live stream
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need the phone check; notification and alarm sounds skip it.
                    if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    svc.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(svc);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With the menu item present, its action view is expanded and the flag cleared. Without it,
     * the flag makes onCreateOptionsMenu show the spinner once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // shows up when menu comes up
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag, so a spinner
     * hidden before the menu existed does not appear later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * The SAVE intent carries only the filename; the list to save is set as the manager's current
     * playlist just before the request is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.action.SAVE",
                null, this, Podcast20407_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                Podcast20407.PLAYLIST_FILENAME);

        Podcast20407_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * False when the service is unbound, there is no playlist, or the service holds a different
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; read-only and unmounted
     * states both give false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The analytics and navigation overrides below return fixed answers for this screen. The
     * parent check defers to the shared NavigationChecker with the "material" key.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20407_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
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
        boolean navigable;

        navigable = parentChecker.isReachable(this, "material");

        return navigable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Coming back from the write-settings screen: if writing is now allowed and a request is
     * pending, it continues with the storage permission step; otherwise the request is dropped.
     * Every request code is still passed to super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SAVE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionIndex != -1) {
                        setSoundWithPermission(pendingPermissionGroup, pendingPermissionIndex);
                    }
                } else {
                    // reset request to set sound since they said no
                    pendingPermissionGroup = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // handle button clicks here
        if (v != null) {
            final int id = v.getId();

            // Play hands this playlist to the service and starts it at the list's current index,
            // or at 0 when there is no playlist. Nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    final Class<? extends AudioService> svc = audioService.getClass();

                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }

                    final Intent svcIntent = new Intent(audioService.getPlayAction(),
                            null, this, svc);
                    svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);
                    svcIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    startService(svcIntent);
                    getPodcastEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20407");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player is on this list the step is sent to the service. Otherwise only
                // the local selection moves and the rows are redrawn, so a later play starts from
                // the new row.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // not ready yet
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next works like previous, advancing with reason MANUAL when the player is on
                // another list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // not ready yet
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode newMode =
                        ((getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                Playlist.ShuffleMode.SHUFFLE
                                : Playlist.ShuffleMode.SEQUENTIAL);

                final int resId = (newMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on;

                String message = getString(resId);
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS, OFF; each press moves the playlist's
                // mode one step.
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // A null playlist counts as OFF, so the first press then selects ONE_TRACK.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Context menu items carry the action in the group id and the playlist row in the item id, as
     * added in onCreateEpisodeMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts as handled; only unknown groups and rows without an id fall back to super.
        boolean handled = true;

        // The item id carries the row index given as the second argument of menu.add in
        // onCreateEpisodeMenu.
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();

            switch (groupId) {
                case 1: // Set as Ringtone
                    // Set-as-sound first needs permission to write system settings. If it is
                    // already granted, the flow goes straight to the storage permission step;
                    // otherwise the settings screen is requested and onActivityResult resumes the
                    // flow.
                    if (canSetRingtone) {
                        // set with write permission check here
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Set as Notification
                    if (canSetNotification) {
                        // set with write permission check here
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Set as Alarm
                    if (canSetAlarm) {
                        // set with write permission check here
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    // Shares plain text built by describeItem, falling back to the activity title;
                    // a missing item or playlist shows an error toast and nothing is shared.
                    if (shareEnabled) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);

                            if (item2 != null) {
                                String description = describeItem(item2);
                                if (description.length() == 0) {
                                    description =
                                            getString(R.string.listening_to,
                                            ActivityHelper.getActivityTitle(this,
                                                    appColor));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string
                                        .error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (share != null) {
                            startActivity(share); // just share the item
                        }
                    }
                    break;
                case 6: // Open info
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if(item2 != null) {
                            // Opening info only stores the item and shows the progress dialog;
                            // onPrepareDialog for id 3 picks and starts the matching metadata
                            // task.
                            trackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Download-and-play applies only to remote, non-live items; the
                        // PendingIntent built below is what starts playback once the file is
                        // ready.
                        if (item2 != null && item2.isRemote() &&
                                !item2.type.isLiveStream()) {
                            // download the track and play it when done
                            int requestCode = RequestCodes.next();

                            final PendingIntent pending = getPlayPendingIntent(this,
                                    playlist, position, item2.title, requestCode);
                            // If no PendingIntent can be made, the error is toasted and the item
                            // is still reported as handled.
                            if (pending == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service takes the request directly. Otherwise the
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(
                                        item2.uri,
                                        false, true, pending);
                            } else {
                                // service is not bound, start it with the download request
                                final Intent cacheIntent =
                                        new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI",
                                        item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT",
                                        pending);

                                startService(cacheIntent);
                            }

                            getPodcastEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast20407");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Plain download uses the same two routes without an autoplay intent;
                        // remote, non-live items only.
                        if (item2 != null && item2.isRemote() &&
                                !item2.type.isLiveStream()) {
                            // kick off a download
                            if (audioCacheService != null) {
                                audioCacheService.download((item2.uri), false);
                            } else {
                                // service is not bound, start it with the download request
                                final Intent cacheIntent = new Intent(
                                        "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI",
                                        item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; there is no start-intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        // cancel a download
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload((item2.uri));
                        }
                    }
                    break;
                // Stream (14) and Play (15) share one path; the service decides from the item
                // whether it streams or plays a local file.
                case 14:
                    // fall-through
                case 15:
                    // Stream or Play, request service to play the track
                    playTrack(position);
                    getPodcastEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20407");
                    break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the service is on this playlist and the
                        // chosen row is its current track; any other row is ignored without
                        // feedback.
                        boolean current = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        boolean canPause = current &&
                                playlist.isCurrent(position);
                        if (canPause) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        boolean canStop = current &&
                                playlist.isCurrent(position);
                        if (canStop) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // rewind to the start of the track
                    boolean seekChanged = false;
                    // Rewind on the track being played seeks the player to 0 and clears the stored
                    // resume position. For any other row only the stored position is cleared, so
                    // its next play starts from the top. Rows are redrawn only if one of these
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        boolean seekPoint = (current &&
                                playlist.isCurrent(position));
                        if (seekPoint) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            seekChanged = true;

                        } else if (audioCacheService != null) {
                            // not playing now, just reset the stored position
                            audioCacheService.setProgress(
                                    playlist.getUri(position), 0);
                            seekChanged = true;
                        }

                        if (seekChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete a previous download
                    if (playlist != null) {
                        // Deletion goes to the bound cache service, or starts the service with a
                        // DELETE intent; a DELETED broadcast then produces the toast in
                        // AudioCacheServiceReceiver.
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(
                                        item2.uri);
                            } else {
                                // service is not bound, start it with the delete request
                                final Intent cacheIntent = new Intent(
                                        "com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI",
                                        item2.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Groups not listed here, such as 5, go to super.
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds share text as the title, then a parenthesised artist, album and formatted date where
     * present, then the URI, all wrapped in the listening_to string. For example, title "Ep 1"
     * with only album "Show" gives "Ep 1 (Show)" followed by a space and the URI. An untitled item
     * gives just its URI, and a null item gives an empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String track = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasTrack = (track != null && track.length() > 0);

                // The first part present opens the list without a comma and each later one adds ",
                // ". With only a date, the parenthesis starts straight with the formatted date.
                if (hasArtist || hasAlbum || hasTrack) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasTrack) {
                            // The item's date text is parsed with DateParser and shown as an
                            // abbreviated date without a time.
                            final Date released = DateParser.parse(track);
                            title += ", " + DateUtils.formatDateTime(
                                    this, released.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasTrack) {
                            final Date released = DateParser.parse(track);
                            title += ", " + DateUtils.formatDateTime(
                                    this, released.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasTrack) {
                        final Date released = DateParser.parse(track);
                        title += DateUtils.formatDateTime(
                                this, released.getTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;

                description = title;
            } else {
                // Without a title only the URI is used; an empty or null URI leaves the
                // description empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in this class is registered through this local manager, so only
        // broadcasts sent inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20407_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appColor starts at -1, so on each new instance it is taken from the activity's index.
        if(appColor == -1) {
            appColor = ActivityHelper.getActivityIndex(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info dialog fields, status text and refresh flags. A saved
        // trackInfoItem means a fetch was still running, so the dialog is treated as being
        // restored.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(Podcast20407.SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(Podcast20407.LAST_BAD_7_HTML);

            // The item is read as a parcelable, matching what onSaveInstanceState stores when a
            // fetch is running.
            trackInfoItem =
                    savedInstanceState.getParcelable(Podcast20407.GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(Podcast20407.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Podcast20407.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Podcast20407.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Podcast20407.TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(Podcast20407.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    Podcast20407.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(Podcast20407.TRACK_INFO_SCROLL_Y, 0);

            // A restored status text is pushed to the title view straight away.
            statusText = savedInstanceState.getString(Podcast20407.STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshInProgress =
                    savedInstanceState.getBoolean(
                            Podcast20407.START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded =
                    savedInstanceState.getBoolean(Podcast20407.NEED_REFRESH_ACTION);

            playlistExpandable =
                    savedInstanceState.getBoolean(Podcast20407.PLAYLIST_IS_EXPANDABLE);
        }

        // The deep-link extra is read only on a fresh start. After recreation it has already been
        // consumed, and reading it again would replay the autoplay.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // track to play automatically once the playlist is available
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // don't play the first track when the service connects
        playFirstOnConnect = false;

        // When the manager is idle, the list is either loaded or built right away. When it is
        // still busy, its pending broadcast will deliver the list, and only the refresh state is
        // restored here.
        if (!Podcast20407_PlaylistManager.isLoadingOrExpanding(this)) {
            // check to see if we expect to be able to download the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast20407_track_types, R.array.Podcast20407_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // When a track-info dialog is being restored, the load gets a maximum age of 0
                // rather than the usual one.
                boolean immediateResult = (showingTrackInfo || restoringTrackInfo);
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAge = immediateResult ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, without the playlist manager.
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(Podcast20407.this);

                // Same name as in expandPlaylist, so lists built either way are recognised as the
                // same playlist.
                builder.name = "Podcast20407/podcast_playlist_28";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Podcast20407_track_files,
                        R.array.Podcast20407_track_titles,
                        R.array.Podcast20407_track_descriptions,
                        R.array.Podcast20407_track_types);

                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20407_Episode";

                final Playlist playlist = trackBuilder.build();

                this.playlist = playlist;

                refreshAdapter();
            }
        } else {
            // After recreation the expandable flags come from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast20407_track_types,
                                R.array.Podcast20407_track_files);
            }
            // If an expansion is in flight, the spinner is requested now; it appears when the menu
            // is built.
            if (Podcast20407_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // make the volume keys control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        // The default display may be null, in which case displayRotation keeps -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track information and dialog 3 is the indeterminate progress shown while it
     * is fetched; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;

        switch (i) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from
                        (this).inflate(R.layout.audio_track_info, null);
                Dialog audioTrackInfo =
                        new android.support.v7.app.AlertDialog.Builder
                                (this).setTitle(R.string.track_info).setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo, so the dialog
                                        // is not restored after the next rotation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                dialog = audioTrackInfo;
                break;

            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next request builds a fresh one. Nothing is undone if no task has started.
            case 3:
                final ProgressDialog getInfoDialog = new ProgressDialog(this);
                dialog = getInfoDialog;

                getInfoDialog.setMessage(getString(R.string.getting_track_info));
                getInfoDialog.setIndeterminate(true);
                getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(i);
                break;
        }

        return dialog;
    }

    /**
     * Share is shown as an action when showShareAction is set and removed otherwise. Refresh is
     * kept only when needed, and a spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call receives the inflater and the filled menu.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Loads the banner again into the same layout once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    /**
     * Cancels a running metadata task and drops the item and service references before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The repeat entries work only with a playlist and change the mode without a toast. The
        // shuffle entries are reported as unhandled and fall through to super.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            // Stop sends the stop action to the service whatever list it is playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // With an active player the text is the now-playing title, unless it equals the
            // no_track string, followed by the current item's URI. Otherwise the list's current
            // row is described, and as a last resort the activity title is used.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ActivityHelper.getActivityTitle(this, appColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(share);
                break;
            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // return to it when the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getPodcastEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20407");
                break;
            case R.id.preferences:
                // start default preference activity
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            // Opens the episode screen for the current track only when the player is on this list
            // and the list has a current index; otherwise a toast explains there is none. This is
            // the same test as in onPrepareOptionsMenu.
            case R.id.goto_current_track:
                boolean foundTrack = false;
                if(playlist != null && audioService != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if(current && trackIndex != -1) {
                        // show detail of track if current
                        Intent intent = new Intent(this, Podcast20407_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast20407_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        foundTrack = true;
                    }
                }
                if(!foundTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items, and handled ones whose branch cleared the flag, go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen loses focus, so restoreScrollPosition finds it
     * after returning or recreating.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save off the list position
        saveScrollPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change keeps the instance.
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track-info fields each time it is shown; dialog 3 starts the
     * metadata task for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // update track info views
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        CharSequence titleText = (trackInfoTitle != null && trackInfoTitle
                                .length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        title.setText(titleText);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section works the same way: heading, divider and text are shown
                    // together when the field is non-empty and all set to GONE otherwise, so no
                    // empty section is left on screen.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    final View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    final View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies after the dialog has laid out its
                            // text; scrolling earlier would be cut to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // kick off the appropriate async task to retrieve info
                final AudioItem queued = trackInfoItem;

                // With no queued item there is nothing to fetch, and a runnable is posted to the
                // handler instead.
                if(queued != null) {
                    // Live streams are queried remotely unless their URI is the one stored in
                    // lastBadHtml, in which case the dialog opens at once with empty stream info.
                    if (queued.type.isLiveStream()) {
                        if (hasNewHtml(queued.uri)) {
                            trackInfoItem = queued;

                            final RemoteTrackInfoTask.DownloadListener callback =
                                    new Podcast20407$15(this, queued);
                            final RemoteTrackInfoTask liveStream = new RemoteTrackInfoTask(
                                    callback);
                            trackInfoTask = liveStream;
                            liveStream.execute(queued.uri);
                        } else {
                            showTrackInfo(queued, StreamInfo.empty());
                        }
                    } else {

                        trackInfoItem = queued;

                        final TrackInfoListener callback =
                                new Podcast20407$16(this, queued);
                        // Asset items are read from the app's assets through a file descriptor;
                        // every other item is queried by URI with StreamMetadataTask.
                        if (queued.isAsset()) {
                            final AssetMetadataTask assetInfo =
                                    new AssetMetadataTask(callback);
                            trackInfoTask = assetInfo;

                            try {
                                // The playlist folder prefixes the asset name when set. For
                                // example, folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                                String name = queued.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    name = assetFolder + "/" + name;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(name);
                                assetInfo.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // resource not available
                                            Toast.makeText(Podcast20407.this,
                                                   R.string.media_track_not_available,
                                                    Toast.LENGTH_SHORT).show();

                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamMetadataTask streamInfo =
                                    new StreamMetadataTask(callback);
                            trackInfoTask = streamInfo;
                            streamInfo.execute(queued.uri);
                        }
                    }
                } else if(handler != null) {
                    handler.post(new Podcast20407$18(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            boolean visible = false;
            if(playlist != null && audioService != null) {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                // The same test as the goto_current_track action, so the item is shown exactly
                // when choosing it can open a track.
                if(current && trackIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request codes are the group values from setSoundWithPermission: 1 ringtone, 2
        // notification, 3 alarm. A grant sets the sound for the stored row.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted, denied or unknown, so it
        // cannot be replayed later.
        pendingPermissionGroup = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. Depending on the manager's stored
        // status, the list is expanded again or loaded from the saved file with the one-day age.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast20407_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expand the list
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load the last saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is running, which is what onCreate uses to detect
        // a pending info request.
        if (trackInfoItem != null) {
            outState.putParcelable(Podcast20407.GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(Podcast20407.LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(Podcast20407.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // save off the scroll position of the track info view
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(Podcast20407.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }


        // The text fields are written even when null, so a restored dialog cannot show values from
        // an earlier item.
        outState.putString(Podcast20407.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(Podcast20407.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(Podcast20407.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(Podcast20407.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(Podcast20407.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(Podcast20407.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(Podcast20407.START_PROGRESS_WHEN_ACTION_READY,
                refreshInProgress);
        outState.putBoolean(Podcast20407.NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(Podcast20407.PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(Podcast20407.STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stored default play mode replaces playerType on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding uses the START action with player type 2; onServiceConnected then adopts or
        // installs the playlist.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent svc = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this,
                    AudioService.class);
            svc.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. If it is already bound, it only switches back to this activity's cache files.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            final Intent svc = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);

            startService(svc);

            bindService(svc, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and nulls
        // the field, so every start and stop pair registers it exactly once.
        if (audioCacheReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter(
                    "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                        cacheServiceFilter);
            }
        }

        // only register receivers that are not registered yet
        if (audioServiceReceiver == null) {
            // These five player actions match the branches in AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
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

        // Ringtone results are registered even though SetRingtoneReceiver takes no action on them.
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The five manager actions match the branches of PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves the list, stops the sync, releases both services, unregisters all four
     * receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved only while the manager is neither saving nor expanding, so a
        // save does not run over a request still in flight.
        boolean savePlaylist = playlistExpandable && !Podcast20407_PlaylistManager
                .isSavingOrExpanding(this);
        if (savePlaylist) {
            savePlaylist();
        }

        // Cancelling with interruption lets the sync loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means a bind was issued, so unbinding is needed even if the connection never
        // completed.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
        }

        // The adapter's cache reference is cleared before the service is unbound.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCacheService((LoadTask) null);
        }

        // The save request is made before the service reference is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver((audioCacheReceiver));
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver((audioServiceReceiver));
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

        // Cached views are forgotten so the next lookup finds the views again.
        trackTitleView = null;
        seekBar = null;

        // Collapses any spinner; a refresh still running is shown again through the manager checks
        // in onCreate, onRestart or the menu replay.
        hideRefreshAction();
    }

    /**
     * A value of -1 means no colour was found, and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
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
     * Opens the episode screen for the tapped row; negative indices are ignored.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast20407_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The episode screen receives only the index, so this playlist is first made the manager's
        // current one.
        Podcast20407_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen is launched through IntentLauncher after AdHelper.showInterstitial.
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for a row. Its group ids are the cases handled in
     * onContextItemSelected, and the row index is used as the item id. Invalid rows get no menu
     * entries.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Playback and cache entries need the cache service; without it only the Share entry can
        // be added.
        if (audioCacheService != null) {
            boolean current;
            boolean updated = false;

            // Remote items not yet cached get download, stream and transport entries. Local or
            // cached items get play, transport and delete entries.
            if (item != null && item.isRemote() && !item.isLocalFile() &&
                    !audioCacheService.isCached((item.uri))
                    ) {
                boolean cacheItemDownloading = false;
                // Download entries are offered only when downloadAllowed is set and the record is
                // not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadAllowed) {
                    if (audioCacheService != null) {
                        final CacheItem.CacheState state = audioCacheService
                                .getStatus(item.uri);
                        cacheItemDownloading = state == CacheItem.CacheState.QUEUED ||
                                state == CacheItem.CacheState.DOWNLOADING ||
                                state == CacheItem.CacheState.DOWNLOADED ||
                                state == CacheItem.CacheState.PLAYING;
                    }
                    cacheItemDownloading = !cacheItemDownloading;
                }

                // offer download options
                if (cacheItemDownloading) {
                    // Download-and-play is not offered while the item is streaming; plain download
                    // still is.
                    if (audioCacheService.getStatus((item.uri))
                            != CacheItem.CacheState.STREAMING) {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    }

                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }

                // Cancel is offered only while the record is DOWNLOADING.
                boolean cacheItemIsCancelable = false;
                if (audioCacheService != null) {
                    final CacheItem.CacheState cacheStatus = audioCacheService
                            .getStatus((item.uri));
                    cacheItemIsCancelable =
                            cacheStatus == CacheItem.CacheState.DOWNLOADING;
                }
                if (cacheItemIsCancelable) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean cacheItemDownloadable = false;
                if (audioCacheService != null) {
                    final CacheItem.CacheState state = audioCacheService
                            .getStatus((item.uri));
                    cacheItemDownloadable = state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING;
                }
                if (cacheItemDownloadable) {
                    menu.add(14, index, 0, R.string.audio_context_menu_stream);
                }

                // Pause needs this list in the player, this row as current and the player actually
                // playing.
                current = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean canPause = current &&
                        playlist.isCurrent(index);
                if (canPause) {
                    if (audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                }

                // Stop appears for the current row while playing or paused, with rewind once the
                // position is past 0. Any other row gets rewind only when it has a stored resume
                // position.
                boolean canStop = current &&
                        playlist.isCurrent(index);
                if (canStop && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }

            } else {
                // For local or cached items the decisions use playlist.state, the playback state
                // copied from the service by handOffPlaylistToService.
                current = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean canPlay = current && playlist.isCurrent(index);
                AudioService.PlaybackState serviceState = playlist.state;

                // Play is offered unless this row is the current track of the list in the player
                // and the state is Playing.
                if (!canPlay || serviceState != AudioService.PlaybackState.Playing) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play);
                }

                // For the current row: pause while Playing or Preparing, stop unless Stopped, and
                // rewind once the player position is past 0.
                if (canPlay) {
                    if (serviceState == AudioService.PlaybackState.Playing ||
                            serviceState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (serviceState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for an existing item whose URI the cache service reports
                // as cached.
                final boolean haveAudioItem = item != null;
                if (!updated && haveAudioItem) {
                    updated = audioCacheService.isCached((item.uri));
                }

                if (haveAudioItem && updated) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }

        }

        // Share is added last for every valid row when sharing is enabled, whether or not the
        // cache service is bound.
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
}
