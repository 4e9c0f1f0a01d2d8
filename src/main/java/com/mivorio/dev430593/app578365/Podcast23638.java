/*
 * An activity that lists podcast episodes in a RecyclerView and drives playback and downloads
 * through a bound AudioService and a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves state, unbinds and unregisters them
 * again. The episode list is either built at once from resource arrays or requested from
 * Podcast23638_PlaylistManager with LOAD and EXPAND intents, whose results come back as broadcasts
 * that replace the shared playlist field. Each time a service connects or a cache file loads, a
 * CacheSyncTask checks the cache entries against files on disk and against the player's current
 * track. The context menu, options menu and transport buttons all turn user choices into service
 * intents. A legacy progress dialog and then an info dialog show metadata for one track.
 */
package com.mivorio.dev430593.app578365;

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

import com.mivorio.dev430593.app578365.AudioService.PlaybackState;
import com.mivorio.dev430593.app578365.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the transport buttons and as both callbacks the PlaylistAdapter
 * uses for row taps and row context menus, so every user action on the list ends up in one of
 * these overrides.
 */
public class Podcast23638 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Gates the download and download-and-play entries in onCreateEpisodeMenu. It is static, so
     * one value is shared by every instance of this activity, and it starts as false.
     */
    private static boolean downloadEnabled;
    private static MivorioActivity.NavigationChecker navHelper = new MivorioActivity.NavigationChecker();
    /**
     * Resource id handed to ActivityHelper.getActivityTitle when share text falls back to the app
     * name; -1 is passed through as it stands.
     */
    int appNameResId = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Pending ringtone request: the menu group (ringtone, notification or alarm) and the list
     * position. These must survive the confirm dialog, the system settings screen and the
     * permission prompt. Both go back to -1 once the request ends, whether it succeeds, is denied
     * or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestGroup = -1;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Captured in onCreateOptionsMenu only when refreshNeeded is set, so it stays null until the
     * menu exists and again whenever the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu item existed.
     * onCreateOptionsMenu replays the request when this is set, and updateRefreshAction clears it
     * once it has been applied.
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists and is carried
     * across recreation in the saved bundle.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand.
     * onRestart and onStop consult it before talking to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LoadTask cacheProvider;
    private Playlist playlist;
    /**
     * A single Toast is reused, so rapid repeat-mode taps replace the text on screen instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    private int defaultFlags = -536870913;
    private int defaultFlagsAlt = -536870913;
    /**
     * serviceStarting marks a bindService call whose connection has not arrived yet. onStop
     * unbinds when either flag is set, so a bind that is still pending is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * autoPlayTrack holds the track index from the launching intent's AutoPlayTrack extra. It is
     * consumed once by refreshList or by onServiceConnected, whichever first has both a playlist
     * and a service, and is then reset to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * cacheStarted is set as soon as start and bind are issued in onStart, and cacheBound is set
     * when the connection arrives. onStop unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Last text put in the title view. It is saved in the bundle and shown again in onCreate after
     * recreation.
     */
    private String statusText;
    /**
     * Toggled by each run of blinkHandler, so successive runs alternate between showing and hiding
     * the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread even when they are posted from task callbacks.
     */
    private final Handler mainHandler = new Handler();
    private AudioCacheServiceReceiver cacheReceiver;
    private int lastRotation = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private int toolbarColor;
    /**
     * Most recently started sync task. onStop cancels it so its loop stops early and its result is
     * dropped.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Ids for the legacy managed dialogs. onCreateDialog builds each one and onPrepareDialog fills
     * it or starts the metadata fetch.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Bundle keys: onSaveInstanceState writes these and onCreate reads them back, so each pair
     * must keep the same key string.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Keys in the activity's private preferences. savePlaybackState writes them on each pause and
     * refresh, and restoreScrollPosition reads the list index back.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String AUTO_PLAY_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    /**
     * These flags gate the matching context menu groups in onContextItemSelected. The ringtone,
     * notification and alarm groups do nothing while their flag is false.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Context menu group ids. The group id selects the action and the item id carries the list
     * position. Groups 1 to 3 are also passed as permission request codes, so
     * onRequestPermissionsResult switches on these same values.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Name given to every playlist this activity builds, both in onCreate and in expandPlaylist.
     */
    private static final String GROUP_PLAYLIST_NAME = "Podcast23638/podcast_playlist_27";
    /**
     * Stored as the playlist's detail activity class name; it matches the episode activity that
     * onEpisodeClick opens.
     */
    private static final String EXPANDABLE_ITEM_CLASS_NAME = "com.mivorio.dev430593.app578365.Podcast23638_Episode";
    /**
     * One file name shared by the load, save and expand requests and by the load intent nested in
     * buildPlayIntent, so all of them read and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast23638_playlist.json";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev430593.app578365.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app578365.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev430593.app578365.extra.FROM_URI";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";

    /**
     * Category for Analytics.trackEvent and the value returned by getActivityTypeForAnalytics;
     * getEventName also derives its name from it.
     */
    private static final String EVENT_TYPE = "Podcast";

    /**
     * Runs once a bind from onStart or playTrack completes. It reconciles the player's playlist
     * with the list shown here, starts a cache sync and plays any pending autoplay track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a WeakBinder whose reference points at the running
            // AudioService; the reference can be cleared, so audioService may still be null after
            // this line and later steps check for that.
            Podcast23638.this.audioService = (AudioService) ((WeakBinder) service).reference.get();
            Podcast23638.this.serviceBound = true;
            // Nothing is synced when the playlist has not loaded yet; refreshList then handles
            // autoplay after the load broadcast arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist is adopted, so the list
                // shows the player's own instance with its current index and state. A different
                // non-empty playlist is left alone, and an empty or missing one is replaced by
                // ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Player state is now known, so the cache entries are brought in line with what
                // the service is playing.
                startCacheSync();
                // An explicit track index wins over the pending flag, which plays the first track.
                // Both are cleared, so a later reconnect does not replay them.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The goto-current-track item depends on audioService, so the menu is rebuilt and
            // onPrepareOptionsMenu runs again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service bind made in onStart completes. It sends the two cache file
     * names, reactivates the player if it plays this playlist, and gives the service to the
     * adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheBound = true;
            // onStart sends the same two names when it finds the service already bound. A LOADED
            // broadcast for either name triggers a resync in AudioCacheServiceReceiver.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast23638_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }
            // The adapter needs the cache service to show each row's download state; onStop and a
            // disconnect hand it null again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheService(cacheService);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cacheService field itself is kept until onStop, so code that checks only for
            // null may still reach it after this disconnect.
            cacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheService((LoadTask) null);
        }
    };

    /**
     * Each run shows the time view if blinkVisible is set and hides it otherwise, then flips the
     * flag, so runs alternate. A null timeView leaves the flag unchanged.
     */
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label. A position of -1 shows "0:00".
     * The runnable posts itself again after 1000 ms only while the service reports playing, so
     * updates stop on their own once playback stops or pauses.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    showTimeText(formatPosition(position));
                } else {
                    seekBar.setProgress(position);
                    showTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast23638.this.seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Handles the manager's result broadcasts. Loaded and expanded playlists replace the shared
     * playlist field, and a failed load falls back to a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new playlist is handed to the player only when the service exists and either
                // has no playlist or plays this same one. A player busy with another playlist is
                // left alone.
                boolean shouldAdvance = false;
                if (audioService == null) shouldAdvance = false;
                else shouldAdvance = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the field is replaced and copied onto the loaded
                // playlist, so it takes repeat OFF and shuffle SEQUENTIAL, the values these
                // helpers return.
                Playlist.RepeatMode originalRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast23638_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    // Carries the player's current index and playback state onto the new instance
                    // before the list redraws.
                    mergeServicePlaylist(playlist);

                    refreshList();
                    // Only the load path saves here. The expand path asked the manager for
                    // SAVE_AFTER_EXPANDING in expandPlaylist.
                    savePlaylist();
                    if (shouldAdvance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be used, so the playlist is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldAdvance = false;
                if (audioService == null) shouldAdvance = false;
                else shouldAdvance = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode originalRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast23638_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();
                    if (shouldAdvance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Refresh progress is hidden even when the manager returned no playlist, so the
                // action view does not stay expanded.
                hideRefreshAction();
            } else if (!"com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Reacts to cache service broadcasts by redrawing rows, starting resyncs or showing toasts.
     * Every branch works only on this activity's playlist and views.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change may affect any row, so the whole adapter is redrawn.
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist. A missing
                // or empty uri is ignored.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && (playlist.indexOfUri(fromUri) != -1)) {
                        Toast.makeText(Podcast23638.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the two cache files named in cacheConnection and onStart trigger a
                // resync and redraw. A null name is ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast23638_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if (!"com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast23638.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. With flags 0, an existing PendingIntent
     * whose intent and request code match is returned as it is, so callers pass a distinct code;
     * the download-and-play path takes one from RequestCodes.next().
     */
    static PendingIntent getPlayPendingIntent(Context context,
                                              Playlist playlist, int trackIndex,
                                              String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingPlayIntent = PendingIntent.getService(context,
                requestCode, playIntent, 0);
        return pendingPlayIntent;
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type, playlist id,
     * manager key prefix and optional title. It also nests a PendingIntent that starts the
     * manager's load of PLAYLIST_FILENAME.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String title) {
        Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
        // With a null playlist the id extra is omitted, but the track index and the nested load
        // intent are still sent.
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        String keyPrefix = Podcast23638_PlaylistManager.getKeyPrefix();
        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", keyPrefix);
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        }
        Intent loadIntent = Podcast23638_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds the text for sharing a track, wrapped in the listening_to string. A title of "Ep 1"
     * with album "Album", artist "Artist" and no date gives "Ep 1 (Album, Artist) " followed by
     * the uri. With no title only the uri is used, and a null item wraps an empty string.
     */
    private String describeItem(AudioItem item) {
        String describe = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                describe = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part appears only when at least one of album, artist or date
                // is non-empty. A comma is placed only between parts that are present.
                if ((haveAlbum) || (haveArtist) || (haveYear)) {
                    describe += " (";
                    Date date;
                    if (haveAlbum) {
                        describe += album;
                        if (haveArtist) describe += ", " + artist;
                        if (haveYear) {
                            date = DateParser.parse(year);
                            describe += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        describe += artist;
                        if (haveYear) {
                            date = DateParser.parse(year);
                            describe += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveYear) {
                            date = DateParser.parse(year);
                            describe += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    describe += ")";
                }
                // describe already begins with the title at this point, so a single space always
                // separates the details from the uri.
                describe = (describe.length() > 0 ? describe + " " : describe) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    describe = item.uri;
                }
            }
        }
        describe = getString(R.string.listening_to, describe);
        return describe;
    }

    /**
     * Second step of setting a sound. If storage write permission is missing, the request is
     * either explained in a confirm dialog first or made at once, and the answer arrives in
     * onRequestPermissionsResult keyed by the group number. If permission is already granted, the
     * sound is set here and the pending request is cleared.
     */
    private void requestRingtonePermission(final int which, int position) {
        permissionRequestCode = which;
        permissionRequestGroup = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Podcast23638.this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast23638.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        // OK requests the permission using the stored group as the request code.
                        // The negative button and any other choice drop the pending request,
                        // because showConfirmDialog routes both buttons to this listener.
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast23638.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestGroup = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestGroup = -1;
                    }
                };
                showConfirmDialog(message, positiveListener, cancelListener);
            }
            else {
                // Returns at once; the pending fields stay set so onRequestPermissionsResult can
                // read the position.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, which);
            }
            return;
        }
        switch (which) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestGroup = -1;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit it should accept.
     * onCreate passes 0 when restoring the track info state and otherwise 24 * 3600 * 1000 =
     * 86,400,000 ms, which fits in an int before widening to long.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent playlistLoadService = new Intent("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.action.LOAD",
                null, Podcast23638.this, Podcast23638_PlaylistManager.class);
        playlistLoadService.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        playlistLoadService.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistLoadService);
    }

    /**
     * Starts the given track. It moves the playlist cursor first, fetches the item through the
     * adapter, hands the playlist to the player and sends a PLAY intent. Nothing is sent when the
     * adapter has no item at that index or the service is not connected.
     */
    private void playTrack(int track)
    {
        if (playlist != null) playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(track)) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Podcast23638.this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, track);
            if (cacheService != null)
            {
                // A cached position of 0 or more is sent as SEEK_TO, so playback resumes where it
                // stopped; the rewind menu action sets this to 0. A negative value sends no seek.
                int cacheProgress = cacheService.getProgress(item.uri);
                if (cacheProgress >= 0) playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", cacheProgress);
            }
            startService(playIntent);
            // Clearing the cached view forces showStatusText to look the title view up again.
            titleView = null;
            // When the earlier bind was lost, the service is bound again with the same intent, and
            // onServiceConnected then syncs the playlist.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Fills the info dialog fields for a live stream. The pending markers are cleared first, so a
     * state save made after this point no longer restores a fetch in progress. The dialog work is
     * posted to the UI thread through mainHandler.
     */
    private void showTrackInfo(final AudioItem itemToShow, final StreamInfo info)
    {
        trackInfoLoader = null;
        pendingTrack = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                @SuppressWarnings("deprecation")
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // A null result and the shared empty result, compared by reference, both show
                    // only the item's title with no stream section.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = itemToShow.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line. Status shows online for any non-zero value and offline for 0.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (itemToShow.title + newline + newline + info.getSongTitle()) : itemToShow.title;
                        String statusText = (info.status != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakListenersText = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maxListenersText = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrateText = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = statusText + newline + currentListenersText + newline + peakListenersText + newline + maxListenersText + newline + bitrateText;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemToShow.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(itemToShow.uri);
                }
            });
        }
    }

    /**
     * State of the track info feature. pendingTrack is the item whose metadata is being fetched,
     * and trackInfoLoader is the running task. The trackInfo strings hold the dialog content that
     * onPrepareDialog copies into views, and all of them are saved across recreation.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoLoader;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Holds the uri whose live-stream fetch last failed with code -3 or -1, so the next request
     * for that uri skips the fetch. Being volatile, a write made on one thread is seen by readers
     * on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Applies the repeat mode to the player and to the playlist and stores its name under
     * REPEAT_MODE in the named preferences. commit writes synchronously. A null or empty text, as
     * the options menu passes, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences playerPreferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity",
                MODE_PRIVATE);
        if (playerPreferences != null) {
            SharedPreferences.Editor ed = playerPreferences.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast23638.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the choice code. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener positiveListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Podcast23638.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml and false for null. For
     * example, when lastBadHtml is null, any non-null uri counts as new and its metadata is
     * fetched.
     */
    private boolean isNewBadHtml(String pageHtml) {
        boolean newBadHtml = false;
        if (pageHtml != null) {
            if (!pageHtml.equals(lastBadHtml)) newBadHtml = true;
        }
        return newBadHtml;
    }

    /**
     * Position values from the service and from broadcasts are in milliseconds and go to
     * FormatUtils.formatDurationMillis.
     */
    private static String formatPosition(int position) {
        return FormatUtils.formatDurationMillis(position);
    }

    /**
     * First step of setting a sound when the app may not write system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues with the
     * storage permission step.
     */
    private void requestWriteSettings(final int which, int itemId) {
        permissionRequestCode = which;
        permissionRequestGroup = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestGroup = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestGroup = -1;
            }
        };
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * Brings the player and the target playlist in line. If the player holds a different playlist,
     * it returns without changes. If the player holds the same playlist under another instance,
     * the player's current track is located in the target, the target's state is copied from the
     * player, and the target becomes the player's playlist.
     */
    private void mergeServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The equality test uses the playlist field rather than target. When the player's
                // copy is equal to the field, the index search is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // The player's index is kept only if the target has the same item there.
                    // Otherwise the item is searched for, first as an object and then by uri. For
                    // example, if the player reports index 3 but the refreshed list has that
                    // episode at 5, the cursor moves to 5.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(target.getItem(position), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            position = target.indexOf(track);
                            if (position == -1) position = target.indexOfUri(track.uri);
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the target's cursor unchanged.
                    if (target.isValidIndex(position)) target.setCurrentIndex(position);
                }
                target.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for the saved bundle and looks the title view up lazily. playTrack and
     * onStop clear the cached view so the next call finds it again.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Final step of setting a sound. It checks that storage is mounted, that the item exists, that
     * it is not a live stream and, for ringtones, that the device has a phone radio. It then
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(Podcast23638.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem == null)
                {
                    Toast.makeText(Podcast23638.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (selectedItem.type.isLiveStream()) {
                    String typeStr = ringtoneTypeName(type);
                    Toast.makeText(Podcast23638.this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Podcast23638.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Podcast23638.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        } else {
            String typeStr = ringtoneTypeName(type);
            Toast.makeText(Podcast23638.this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lower-cases EVENT_TYPE and appends "_event", so "Podcast" becomes "podcast_event".
     */
    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    private void showTimeText(String text) {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(text);
    }

    /**
     * Each call starts a new task. On API 11 and later, AsyncTask.execute runs tasks one at a time
     * on the serial executor, so calls close together do not overlap.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute(new Void[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request sent by requestWriteSettings. The pending request continues only
        // if the settings permission is now granted and both pending fields are still set;
        // otherwise they are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestGroup != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionRequestGroup);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. play, pause and stop
     * require a connected service; prev and next fall back to moving the list's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Podcast23638.this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_TYPE, "Play", "Podcast23638");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Podcast23638.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Podcast23638.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the player holds this playlist, the service steps tracks. Otherwise only
                // the local cursor moves and the rows redraw, with no playback started.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, Podcast23638.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Podcast23638.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Podcast23638.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Podcast23638.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode, or from OFF when that is unset. Each step toasts its own
                // message.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : currentRepeatMode();
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatingCurrentSong = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, repeatingCurrentSong);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatingAllSongs = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, repeatingAllSongs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    String repeatIsOff = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, repeatIsOff);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Opens the episode detail screen for the tapped row. The playlist is handed to the manager's
     * static slot and the index goes in the intent. Launching goes through
     * AdHelper.showInterstitial with an IntentLauncher wrapping the intent. CLEAR_TOP clears any
     * activities above an existing instance of the target.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast23638_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast23638_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(Podcast23638.this, new IntentLauncher(Podcast23638.this, intent));
    }

    /**
     * Builds the row's context menu. Each entry uses the row position as its item id, which
     * onContextItemSelected reads back. All playback and cache entries require a connected cache
     * service; without it only the header and share appear.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Remote, non-local items that are not cached get download, stream and playback
                // entries chosen by cache state. Every other item gets play, pause, stop, rewind
                // and delete entries chosen by the playlist's playback state.
                if (item != null && item.isRemote() && !(item.isLocalFile()) && !(cacheService.isCached(item.uri))) {
                    if (downloadEnabled) {
                        String uri = item.uri;
                        boolean okayToQueue = false;
                        if (cacheService != null) {
                            CacheState status = cacheService.getStatus(uri);
                            // Queueing is offered unless the item is already queued, downloading,
                            // downloaded or playing. Download-and-play is also hidden while the
                            // item is streaming.
                            okayToQueue = (status != CacheState.QUEUED) &&
                                    (status != CacheState.DOWNLOADING) &&
                                    (status != CacheState.DOWNLOADED) &&
                                    (status != CacheState.PLAYING);
                        }
                        if (okayToQueue) {
                            if (cacheService.getStatus(item.uri) != CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean offerCancelDownload = (cacheService != null) && (cacheService.getStatus(uri) == CacheState.DOWNLOADING);
                    if (offerCancelDownload) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String uri2 = item.uri;
                    boolean okayToStream = false;
                    if (cacheService != null) {
                        CacheState status = cacheService.getStatus(uri2);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        okayToStream = (status != CacheState.STREAMING) &&
                                (status != CacheState.DOWNLOADING) &&
                                (status != CacheState.DOWNLOADED) &&
                                (status != CacheState.PLAYING);
                    }
                    if (okayToStream) {
                        menu.add(CONTEXT_MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // An item counts as current only when the player holds this playlist and the
                    // cursor is on this row.
                    boolean current = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrent(position);
                    if (current && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind appears for the current item when the player position is past 0. For
                    // other items it appears when the cache service holds a saved position above
                    // 0.
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean current = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrent(position);
                    // Uses the state that mergeServicePlaylist copied from the player. Play is
                    // hidden only for the current item while it is Playing.
                    PlaybackState state = playlist.state;
                    if (!current || state != PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (current) {
                        // Pause appears while Playing or Preparing, and Stop appears in any state
                        // except Stopped.
                        if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23638_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    /**
     * Before API 23 the settings permission is granted at install time, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Dispatches on the menu group and uses the item id as the list position. An id of -1 and any
     * unknown group go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int n = item.getItemId();
        if (n != -1) {
            int group = item.getGroupId();
            switch (group) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    // Sounds need two grants in turn: system settings write first, through
                    // requestWriteSettings, and then storage write in requestRingtonePermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_RINGTONE, n);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, n);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION, n);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, n);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM, n);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, n);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        AudioItem track = null;
                        Intent intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(n);
                            if (track != null) {
                                // Shares text built by describeItem, falling back to the app name
                                // wrapped in listening_to when that text is empty.
                                String describeAction = describeItem(track);
                                if (describeAction.length() == 0) {
                                    String appName = ActivityHelper.getActivityTitle(this, appNameResId);
                                    String listeningTo = getString(R.string.listening_to, appName);
                                    describeAction = listeningTo;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, describeAction);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the metadata fetch for pendingTrack.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem itemToShow = playlist.getItem(n);
                        if (itemToShow != null) {
                            pendingTrack = itemToShow;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(n);
                        // Live streams and local items are skipped, since only remote files can be
                        // downloaded.
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingPlayIntent = getPlayPendingIntent(Podcast23638.this, playlist, n, item2.title, requestCode);
                            if (pendingPlayIntent != null) {
                                // With a bound cache service the download starts directly and
                                // carries the play PendingIntent. Otherwise a DOWNLOAD intent with
                                // AUTOPLAY extras starts the cache service.
                                if (cacheService != null) {
                                    cacheService.downloadFile(item2.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(EVENT_TYPE, "Play", "Podcast23638");
                            } else {
                                Toast.makeText(Podcast23638.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(n);
                        if (item3 != null && item3.isRemote() && !item3.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Plain download with no autoplay. The unbound path sends the same
                                // DOWNLOAD action with AUTOPLAY set to false.
                                cacheService.download(item3.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item3.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item4 = playlist.getItem(n);
                        if (item4 != null) cacheService.cancelDownload(item4.uri);
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item5 = playlist.getItem(n);
                        if (item5 != null) {
                            if (cacheService != null) {
                                // The cache service's DELETED broadcast later shows a toast if the
                                // uri belongs to this playlist.
                                cacheService.deleteCachedFile(item5.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, item5.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Play and stream share one path: playTrack resumes from any saved cache position.
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_STREAM:
                    playTrack(n);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_TYPE, "Play", "Podcast23638");
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop go to the service only when the row is the player's current
                    // item in this playlist; otherwise the choice does nothing.
                    boolean current = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(n);
                    if (current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Podcast23638.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    boolean current2 = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(n);
                    if (current2) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Podcast23638.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        // For the current track, the player seeks to 0 and the saved position is
                        // cleared. For other tracks only the saved position is cleared, so
                        // playTrack will no longer send it as SEEK_TO.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(n)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(n), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(n), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the dialog and refresh state from the bundle, and chooses how the
     * playlist arrives. The playlist is built at once from resource arrays, requested from the
     * manager, or awaited from a load the manager already has running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23638_activity_title);

        // Set up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean fromPlaylistChecked = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A saved pending track means a metadata fetch was cut off by recreation.
            // onPrepareDialog will start it again, and the playlist load then asks for a fresh
            // copy.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            fromPlaylistChecked = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) showStatusText(statusText);
            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        final Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        autoPlayPending = false;
        // When the manager is idle, expandable playlists are requested and shown with refresh
        // progress. Other playlists are built here from resource arrays with repeat OFF and manual
        // expansion, then shown at once.
        if (!Podcast23638_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23638_track_types, R.array.Podcast23638_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // An age limit of 0 is used when restoring track info or a pending fetch;
                // otherwise a saved copy up to one day old is accepted.
                long maxAgeMillis = (showingTrackInfo || fromPlaylistChecked) ? 0 : 24 * 3600 * 1000;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = GROUP_PLAYLIST_NAME;

                builder = builder.addTracks(this, R.array.Podcast23638_track_files, R.array.Podcast23638_track_titles, R.array.Podcast23638_track_descriptions, R.array.Podcast23638_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;

                Playlist.ShuffleMode originalShuffleMode = currentShuffleMode();
                builder.shuffleMode = originalShuffleMode;

                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = EXPANDABLE_ITEM_CLASS_NAME;
                playlist = builder.build();

                refreshList();
            }
        } else {
            // A load is already running, so the result will arrive as a broadcast. On a fresh
            // launch the expandable flag is recomputed here, while on recreation the bundle values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23638_track_types, R.array.Podcast23638_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast23638_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(Podcast23638.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Creates the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel.
     * The indeterminate progress dialog cancels the running fetch when it is dismissed.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog createdDialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                createdDialog = builder.setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String messageText = getString(R.string.getting_track_info);
                progressDialog.setMessage(messageText);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // removeDialog discards the cached dialog, so the next showDialog builds a
                        // fresh one. With no loader, cancelling simply closes the dialog.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                createdDialog = progressDialog;
                break;
            default:
                createdDialog = super.onCreateDialog(id);
        }
        return createdDialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar with its icon or removed, and
     * refresh is kept only when refreshNeeded is set. Progress requested before the menu existed
     * is replayed through updateRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) updateRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner into the same layout that onCreate uses once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(Podcast23638.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stops any metadata task and drops the service reference. Unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. An intent built by a case is started only when the case marks the
     * item handled; anything left unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // The detail screen opens only when the player holds this playlist and has a
                    // current index. Otherwise a toast says there is no current track, and the
                    // item still counts as handled.
                    if (isPlaying && index != -1) {
                        intent = new Intent(Podcast23638.this, Podcast23638_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast23638_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(Podcast23638.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                // Menu choices set the repeat mode silently, passing null text, and only when a
                // playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Podcast23638.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.preferences:
                handled = true;
                intent = new Intent(Podcast23638.this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved first, because the expansion
                // replaces the playlist and refreshList restores the saved row.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_TYPE, "Refresh", "Podcast23638");
                break;
            case R.id.share:
                handled = true;
                String describeAction = "";
                // While the player is active, the now-playing text is shared unless it is empty or
                // equals the no_track string, followed by the current item's uri. Otherwise the
                // playlist's current item is described, and the app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                describeAction = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (describeAction.length() > 0) {
                            describeAction += " ";
                        }
                        describeAction += item2.uri;
                    }
                } else if (playlist != null) {
                    AudioItem item3 = null;
                    if (playlist.getCurrentIndex() != -1) {
                        item3 = playlist.getCurrentItem();
                        describeAction = describeItem(item3);
                    }
                }
                if (describeAction.length() == 0) {
                    String appName = ActivityHelper.getActivityTitle(this, appNameResId);
                    describeAction = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, describeAction);
                break;
        }
        if (handled) {
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog, or starts the metadata fetch for the progress dialog. Each info
     * section's heading, rule and text are shown together when its string is non-empty and hidden
     * together otherwise.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text is laid out.
                                // ScrollView clamps scrollTo to the child's height, so an earlier
                                // scroll would stop at the top.
                                scrollView.post(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // Chooses the fetch by item kind. Live streams go to RemoteTrackInfoTask, assets
                // to AssetMetadataTask on an opened descriptor, and other items to
                // StreamMetadataTask on the uri.
                if (pendingTrack != null) {
                    final AudioItem itemToShow = pendingTrack;
                    if (itemToShow.type.isLiveStream()) { // Live stream
                        if (isNewBadHtml(itemToShow.uri)) {
                            pendingTrack = itemToShow;
                            RemoteTrackInfoTask.DownloadListener callback = new RemoteTrackInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(itemToShow, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -3 and -1 keep the url in lastBadHtml; other codes are ignored.
                                    if (code == -3 || code == -1) lastBadHtml = url;
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoLoader = remoteTask;
                            remoteTask.execute(new String[]{itemToShow.uri});
                        } else { // Don't try to load metadata again
                            // The uri failed last time, so the dialog opens with the title and
                            // description only.
                            showTrackInfo(itemToShow, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = itemToShow;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The dialog shows the item's title and description with the tags
                                // read and no stream info.
                                trackInfoLoader = null;
                                pendingTrack = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                trackInfoTitle = itemToShow.title;
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = itemToShow.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        };
                        if (itemToShow.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoLoader = assetTask;
                            try
                            {
                                String filename = itemToShow.uri;
                                String rootFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path; for
                                // example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                if (rootFolder != null && !"".equals(rootFolder)) {
                                    filename = rootFolder + "/" + filename;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{assetFD});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrack = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                            trackInfoTitle = itemToShow.title;
                                            String infoText = getString(R.string.track_has_no_info) +
                                                    System.getProperty("line.separator") +
                                                    System.getProperty("line.separator") +
                                                    itemToShow.uri;
                                            trackInfoShoutcast = infoText;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                            showStatusText(itemToShow.uri);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            trackInfoLoader = streamTask;
                            streamTask.execute(new String[]{itemToShow.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the progress dialog is prepared again
                    // without a saved track, the dialog shows the no-title and no-info texts.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                trackInfoTitle = getString(R.string.track_has_no_title);
                                trackInfoShoutcast = getString(R.string.track_has_no_info);
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The goto-current-track item is visible only when the player holds this playlist with a
     * current index. The service connection and playlist broadcasts invalidate the menu so this
     * runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enableGoto = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlaying && index != -1) enableGoto = true;
            }
            gotoItem.setVisible(enableGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group passed as the permission code, and the position comes
     * from permissionRequestGroup. A denial or an empty result array sets nothing, and every path
     * clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestGroup = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED manager status starts a new expansion, and SAVED
     * reloads any saved copy up to one day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast23638_PlaylistManager.getStatus(Podcast23638.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 3600 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog only while it is showing. Otherwise the key
     * is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, using 0 when no
     * row is fully visible, as with an empty list. The playlist state name and index are stored
     * only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences currentPreferences = getPreferences(MODE_PRIVATE);
            if (currentPreferences != null) {
                SharedPreferences.Editor e = currentPreferences.edit();
                if (e != null) {
                    e.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        e.putString(PLAYER_STATE_KEY, playlist.state.name());
                        e.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True when the connected player holds this same playlist. prev and next use it, and
     * AudioServiceReceiver uses it to ignore broadcasts about other playlists.
     */
    private boolean isPlayingPlaylist() {
        boolean yes = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                yes = true;
            }
        }
        return yes;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone() {
        boolean has = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) has = false;
        }
        return has;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) return true;
        return false;
    }

    /**
     * Binds the audio service and starts and binds the cache service unless that is already under
     * way. It then registers the four local receivers, and onStop unregisters them. The null
     * checks keep each receiver from being registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(Podcast23638.this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START",
                    null, Podcast23638.this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When it is already bound, only the cache file names are sent again.
        if (!cacheBound && cacheStarted == false) {
            cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast23638_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Returns OFF; the loaded and built playlists take this value.
     */
    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns SEQUENTIAL, which onCreate, expandPlaylist and the playlist receiver copy into each
     * new playlist, and which the shuffle toggle starts from.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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

    /**
     * Scrolls to the row that savePlaybackState stored, or to row 0 if none was stored. It runs
     * each time refreshList sets or updates the adapter.
     */
    private void restoreScrollPosition() {
        SharedPreferences currentPreferences = getPreferences(MODE_PRIVATE);
        if (currentPreferences != null) {
            int listIndex = currentPreferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Tears down in order: the playlist is saved, the sync is cancelled, and the audio service is
     * unbound. The adapter drops the cache service before the save request and unbind, and then
     * the receivers and cached views are released.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is sent only while the manager is not already saving or expanding.
        if (playlistExpandable && !Podcast23638_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The flags guard unbindService, which throws IllegalArgumentException for a connection
        // that was never bound.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheService((LoadTask) null);
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Starts a full rebuild in the manager. Its current playlist is seeded with an empty named
     * playlist carrying the modes and the detail class, and the resource array ids are passed
     * along with the file name and a request to save afterwards. The result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent playlistExpandService = new Intent(
                "com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast23638_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = GROUP_PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.MANUAL;

        builder.shuffleMode = currentShuffleMode();

        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = EXPANDABLE_ITEM_CLASS_NAME;
        Podcast23638_PlaylistManager.setCurrentPlaylist(builder.build());

        int filesResource = R.array.Podcast23638_track_files;
        playlistExpandService.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", filesResource);

        int titlesResource = R.array.Podcast23638_track_titles;
        playlistExpandService.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", titlesResource);

        int descriptionsResource = R.array.Podcast23638_track_descriptions;
        playlistExpandService.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResource);

        int trackTypesResource = R.array.Podcast23638_track_types;
        playlistExpandService.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResource);
        playlistExpandService.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        playlistExpandService.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistExpandService);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as row listener and menu listener, or
     * hands the new playlist to the existing one. It then restores the scroll row and runs any
     * pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, Podcast23638.this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast23638));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) adapter.setCacheService(cacheService);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the player is stopped, or paused on another playlist. For
            // example, a request for track 2 while this same playlist is paused plays nothing, and
            // the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method ends here and the reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Puts the playlist into the manager's static slot and then asks the manager to write it to
     * PLAYLIST_FILENAME. The PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.mivorio.dev430593.app578365.Podcast23638.PlaylistManager.action.SAVE",
                null, Podcast23638.this, Podcast23638_PlaylistManager.class);
        playlistSaveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Podcast23638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Expands the refresh item's action view when it exists. Otherwise the request is recorded,
     * and onCreateOptionsMenu replays it once the item is created.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the recorded request, so a later
     * menu rebuild shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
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
     * Maps a RingtoneManager type to its display name. Every shown caller passes one of the three
     * types that setRingtone receives, and any other value throws.
     */
    private String ringtoneTypeName(int type) {
        int nameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(nameResId);
        return name;
    }

    /**
     * Reachability is decided by the shared static NavigationChecker using the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the parent activity class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Updates the list and the player views from service broadcasts, but only while the player
     * holds this playlist. State changes redraw rows and position changes move the seek bar.
     * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change nothing, and only ERROR shows its message
     * in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showTimeText(formatPosition(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background check of each playlist item against the cache and the player. Pins downloaded
     * files that exist and unpins or resets entries whose files are missing. It queues downloads
     * when allowed, stops stale playing marks, and copies the player's state onto its current
     * track.
     */
    final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast23638.this.playlist;
            AudioService audioService = Podcast23638.this.audioService;
            Boolean changed = false;
            final AudioCacheService cacheService = Podcast23638.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean cacheOkay = NetworkPolicy.isCacheAvailable();
                boolean queueOkay = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds another playlist, the comparison target is
                    // AudioItem.empty(). Every PLAYING or STREAMING entry is then marked STOPPED,
                    // because isCurrentList is false.
                    AudioItem currentTrack = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count; ++index) {
                        // Cancellation is checked once per item, so cancelling from onStop ends
                        // the loop early.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameAs(currentTrack);
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    boolean imageExists = false;
                                    // When the cache is unavailable, imageExists stays false.
                                    // Pinned entries are then unpinned and downloaded ones reset
                                    // to NONE as if their files were missing.
                                    if (cacheOkay && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = cacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(path);
                                            imageExists = f.exists();
                                        }
                                    }
                                    if (!imageExists) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheState.DOWNLOADED)
                                    {
                                        boolean imageExists = false;
                                        if (cacheOkay && cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String path = cacheService.getFilePath(cacheItem.fileName);
                                                File f = new File(path);
                                                imageExists = f.exists();
                                            }
                                        }
                                        if (imageExists) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state is read from the CacheItem fetched at the top of this
                                // iteration. A QUEUED entry starts downloading only when
                                // NetworkPolicy allows downloads and the item is remote and not
                                // live.
                                CacheState status = cacheItem.state;
                                if (queueOkay && (status == CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !(item.type.isLiveStream()))
                                    {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if (((status == CacheState.PLAYING) || (status == CacheState.STREAMING))
                                        && (!isCurrentList || !same))
                                {
                                    cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status comes from the player even if it had no
                            // cache entry. A stopped player leaves the status as it was.
                            if (isCurrentList && same) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and file checks run; no status is changed to
                    // match playback.
                    int count = playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean imageExists = false;
                                    if (cacheOkay && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = cacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(path);
                                            imageExists = f.exists();
                                        }
                                    }
                                    if (!imageExists) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean imageExists = false;
                                        if (cacheOkay && cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String path = cacheService.getFilePath(cacheItem.fileName);
                                                File f = new File(path);
                                                imageExists = f.exists();
                                            }
                                        }
                                        if (imageExists) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled sync leaves the rows alone; otherwise they redraw only if some entry
            // changed.
            if (isCancelled()) return;
            if (changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list, transport views and ad container all come from this layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, so the previous toolbar colour is kept.
        if (color != -1) this.toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {

    }
}
