/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through a bound
 * AudioService and AudioCacheService. The playlist is either built at once from resource arrays or
 * obtained from Podcast19617_PlaylistManager, a service that loads, expands and saves it and
 * reports back through local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers, and onStop undoes each of those steps, so the two
 * callbacks must stay paired. The playlist field is shared with the audio service: when both hold
 * the same list, the activity adopts the service's object so that cursor moves and playback state
 * are seen by both. Context menu entries encode the action in their group id and the episode in
 * their item id, and onContextItemSelected dispatches on that pair.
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
 * Listens for clicks on the transport buttons and receives the adapter's episode click and
 * context-menu callbacks; refreshList passes this activity to the PlaylistAdapter constructor
 * three times for those roles.
 */
public class Podcast19617 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {

    /**
     * Managed dialog ids: DIALOG_PROGRESS runs the track-info lookup in onPrepareDialog, and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; the
     * storage-permission requests use the sound types 1 to 3 as their codes instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * When false, onCreateEpisodeMenu offers neither "download and play" nor "download" for remote
     * episodes.
     */
    private static boolean downloadEnabled;
    /**
     * Shared by every instance and consulted only by isParentReachable.
     */
    private static NavigationChecker navHelper = new NavigationChecker();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Used to receive broadcasts from the audio, cache, ringtone and playlist services.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Either built here from resources, taken from the playlist manager, or replaced by the audio
     * service's own object when the two describe the same playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds only the newest cache sync; each service connection, and each cache LOADED broadcast
     * for one of the two files, starts a new one. onStop cancels whichever is stored.
     */
    private CacheSyncTask cacheSyncTask;
    private LoadTask cacheTrackLoader;
    /**
     * cacheStarted is set as soon as the start and bind are issued, cacheBound once the connection
     * arrives; onStart checks both so it does not bind a second time while a connection is
     * pending, and onStop unbinds if either is set.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private boolean configChanging;
    /**
     * The toolbar refresh action, or null before the menu exists and whenever needRefreshAction
     * removed it; the spinner methods check for null.
     */
    private MenuItem refreshItem;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These three flags survive recreation through onSaveInstanceState, so a rotation during an
     * expansion shows the refresh action and its spinner again.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean refreshSpinning;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning
     * nothing to play. Whichever of onServiceConnected or refreshList first runs with both a
     * playlist and a service consumes it and resets it, so the track starts only once.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Type (1 ringtone, 2 notification, 3 alarm) and episode index of a sound assignment waiting
     * on a permission; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate restores it so the dialog content can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info page failed; isNewBadHtml compares against it so the
     * same failing page is not fetched again. Volatile because task callbacks write it.
     */
    volatile String lastBadHtml;
    /**
     * Text of the track-info dialog, filled by showTrackInfo or the metadata listener and read by
     * onPrepareDialog; each is saved and restored so the dialog can be redrawn after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int infoScrollY;
    private View infoView;
    /**
     * -1 marks "not yet set"; onCreate then fills it from ActivityHelper.getActivityIndex, and it
     * is passed back to ActivityHelper.getActivityTitle for share texts.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Last status or error message, kept so onCreate can show it again after recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int lastTrackIndex = -536870913;
    private int lastPosition = -536870913;

    /**
     * audioServiceBound is set by the connection callback, audioBindRequested when bindService is
     * issued; onStop unbinds if either is true so a bind still in flight is also released.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;

    /**
     * Gate the ringtone, notification, alarm and share actions; the menu entries and the
     * context-item handlers both check them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    /**
     * Visibility the blinker will apply on its next tick, flipped after each application so the
     * current-time label alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the main
     * thread even when the poster is a background task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the AudioService instance, merges playlists with it, starts a cache sync and runs
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service) {
            // The binder wraps a weak reference, so get() may return null; the playlist block
            // below is skipped in that case.
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            audioServiceBound = true;
            // If the activity has a playlist, transfer it to the AudioService.  If the
            // AudioService already has a matching playlist, use the service's playlist instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces ours, so both point to
                // one object; a non-empty one that does not match is left alone and nothing is
                // handed over. An empty or missing service playlist receives ours instead.
                if (servicePlaylist != null && servicePlaylist.size()!=0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The list adapter may already exist and must use the service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter!=null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The AudioService does not have any playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Runs after the handover so the sync can compare each cached item with the
                // service's current track.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask!=null) cacheSyncTask.execute();
                // Check if we pended an autoPlay command.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // goto_current_track's visibility depends on audioService, which has just been set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, points it at this activity's cache files, gives it to the
     * adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheBound = true;
            // The LOADED broadcast that follows for either of these two filenames starts another
            // sync in AudioCacheServiceReceiver.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19617_cache.dat");
            // If the audio service is playing our playlist, let it use the cache.
            if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter uses the cache service to draw each row's download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter!=null) adapter.setCacheService(audioCacheService);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask!=null) cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Dropping the service from the adapter stops rows from querying a cache that is gone.
            cacheBound = false;
            cacheTrackLoader = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter!=null) adapter.setCacheService(null);
        }
    };

    /**
     * Each tick shows or hides the current-time label according to blinkVisible and then flips it,
     * giving a blink of the elapsed time.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView!=null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and elapsed-time label, then posts itself
     * again after 1000 ms while the service is playing. When playback stops the chain ends, and
     * something else must post it to start again. A position of -1 means no position is available
     * and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService!=null) {
                if (seekBar!=null) {
                    int position = audioService.getPosition();
                    if (position!=-1) {
                        seekBar.setProgress(position);
                        if (currentTimeView==null) {
                            // Looked up lazily because onStop clears view references while the
                            // layout itself stays.
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView!=null) currentTimeView.setText(FormatUtils.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView==null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView!=null) currentTimeView.setText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reacts to the audio service's broadcasts, but only while the service plays this activity's
     * playlist; broadcasts about any other list return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                // Update list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // A state change redraws every row so play and pause markers move to the right
                // item.
                if (adapter!=null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar!=null) {
                    // The position extra defaults to 0 and is formatted by
                    // FormatUtils.formatDurationMillis, as in progressUpdater.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView==null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView!=null) currentTimeView.setText(FormatUtils.formatDurationMillis(position));
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                // Errors appear in the track-title view through setStatusText, which also keeps
                // the text for recreation.
                if (errorMessage!=null) setStatusText(errorMessage);
            }
        }
    }

    /**
     * Redraws the list on cache changes, toasts deletions and errors that concern this playlist,
     * and re-syncs when one of this activity's cache files finishes loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (path!=null && path.length()>0 && playlist!=null) {
                    playlist.indexOfUri(path);
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                // indexOfUri returns -1 when the uri is not in this playlist, so deletions of
                // other apps' or lists' files produce no toast.
                if (path!=null && path.length()>0 && playlist!=null && playlist.indexOfUri(path)!=-1) {
                    Toast.makeText(Podcast19617.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two files this activity loads in onStart and cacheConnection trigger a
                // sync; other filenames are ignored.
                if (filename!=null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19617_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask!=null) cacheSyncTask.execute();
                    // Update list.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter!=null) adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                // Null and empty messages are dropped rather than shown as blank toasts.
                if (errorMessage!=null && errorMessage.length()>0) {
                    Toast.makeText(Podcast19617.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered alongside the other receivers; both ringtone results are accepted and leave the
     * UI unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Does nothing.
            } else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
                // Does nothing.
            }
        }
    }

    /**
     * Installs the playlists the manager service loads or expands, falls back to expanding when
     * nothing was loaded, and stops the refresh spinner when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the AudioService is playing our playlist (or has none).
                boolean playlistFound = true;
                // Computed against the old playlist before it is replaced: false when the service
                // is missing or holds a different non-null list, true when it holds no list or the
                // same one. For example, with the service playing another podcast, only
                // transferPlaylistToService runs, and it returns without handing over.
                if (audioService==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistFound = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a static slot rather than in the broadcast's
                // extras.
                Playlist newList = Podcast19617_PlaylistManager.getCurrentPlaylist();

                if (newList!=null) {
                    // The new list gets repeat OFF and the activity's shuffle mode, overriding
                    // whatever the manager stored.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistToService(playlist);
                    refreshList();
                    // Writes the loaded list back out; the expanded branch below skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylistToFile();

                    if (playlistFound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays, which
                // also starts the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same logic here as the loaded option, without saving.
                boolean playlistFound = true;
                if (audioService==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistFound = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Podcast19617_PlaylistManager.getCurrentPlaylist();

                if (newList!=null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistToService(playlist);
                    refreshList();

                    if (playlistFound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Turn off the refresh item and stop the spinning.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (status!=null) {
                    // Enum.valueOf throws IllegalArgumentException when the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            // Only an expansion failure ends the spinner; other error statuses
                            // leave it as it is.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * PendingIntents compare their intents without extras, so callers pass a fresh request code to
     * keep play intents for different tracks apart.
     */
    static PendingIntent buildPlayPendingIntent (Context context, Playlist playlist, int track, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, track, title), 0);
    }

    /**
     * Builds an explicit PLAY intent for the AudioService naming the track, player type, playlist
     * id and the manager's prefix, plus a PendingIntent the service can fire to load the saved
     * playlist JSON.
     */
    private static Intent buildPlayIntent (Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist!=null) {
            // Without a playlist the id extra is omitted, and the service gets only the track
            // index.
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast19617_PlaylistManager.getPrefix());
        if (title!=null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        }
        // Gets its own request code from RequestCodes.next() so it does not replace another
        // pending load intent.
        Intent loadIntent = Podcast19617_PlaylistManager.newLoadIntent(context, "Podcast19617_playlist.json");
        // Lets the audio service reload the playlist if it is not in memory.
        intent.putExtra(
                "com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEvent () {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators by view id; a null
     * view is ignored.
     */
    @Override
    public void onClick (View v) {
        if (v!=null) {
            int id = v.getId();
            if (id==R.id.play) {
                if (audioService!=null) {
                    // The service is given this playlist first, so play starts this list at its
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", (playlist!=null)?playlist.getCurrentIndex():0);
                    startIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    // Log analytic.
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19617");
                }
            } else if (id==R.id.pause) {
                if (audioService!=null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id==R.id.stop) {
                if (audioService!=null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id==R.id.prev) {
                // When the service plays this list, it moves the track; otherwise only the local
                // cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist!=null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id==R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist!=null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id==R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode==Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id==R.id.indicator_repeat) {
                // Each press moves the playlist's mode on: OFF, then ONE_TRACK, then ALL_TRACKS.
                Playlist.RepeatMode mode = (playlist!=null && playlist.repeatMode!=null)?playlist.repeatMode:Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the episode index and the group id the action, matching the groups
     * onCreateEpisodeMenu adds (4 and 11 to 19) and the sound types 1 to 3. An index of -1 or an
     * unknown group goes to the superclass; every handled group returns true even when its checks
     * stop the action.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int index = item.getItemId();
        if (index!=-1) {
            AudioItem src = null;
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    // Setting a sound needs the write-settings permission first; without it the
                    // user is sent to the system screen and the request resumes from
                    // onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist!=null) {
                            AudioItem track = playlist.getItem(index);
                            if (track!=null) {
                                // The share text describes the episode; if it came back empty, the
                                // activity title is used instead.
                                String nowPlaying = buildNowPlayingText(track);
                                if (nowPlaying.length()==0) {
                                    nowPlaying = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent!=null) startActivity(shareIntent);
                    }
                    break;
                case 11:
                    if (playlist!=null) {
                        src = playlist.getItem(index);
                        // Only remote, non-live episodes can be downloaded; local and live items
                        // are ignored silently.
                        if (src!=null && src.isRemote() && !src.type.isLiveStream()) {
                            // A fresh request code keeps this auto-play intent from merging with
                            // one made earlier for another track.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, index, src.title, requestCode);
                            if (autoPlayIntent!=null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent, which starts the service
                                // if needed.
                                if (audioCacheService!=null) {
                                    audioCacheService.downloadFile(src.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", src.uri);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                // Log analytic.
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast19617");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist!=null) {
                        src = playlist.getItem(index);
                        if (src!=null && src.isRemote() && !src.type.isLiveStream()) {
                            if (audioCacheService!=null) audioCacheService.download(src.uri, false);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", src.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist!=null && audioCacheService!=null) {
                        src = playlist.getItem(index);
                        if (src!=null) audioCacheService.cancelDownload(src.uri);
                    }
                    break;
                // Streaming and playing an episode both go through playTrack, which resumes from
                // any saved cache progress.
                case 14:
                case 15:
                {
                    playTrack(index);
                    // Log analytic.
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19617");
                    break;
                }
                case 16:
                    // Pause and stop act only when this index is the current item of the list the
                    // service is playing; otherwise the entry does nothing.
                    if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Rewind the track to its beginning.
                    if (audioService!=null && playlist!=null) {
                        boolean updateList = false;
                        // For the service's current track, both the live position and the stored
                        // progress go to 0; for any other track only the stored progress is reset,
                        // so the next playTrack sends SEEK_TO 0. Without a cache service and a
                        // non-current track nothing changes and the list is not redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService!=null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService!=null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter!=null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist!=null) {
                        src = playlist.getItem(index);
                        if (src!=null) {
                            if (audioCacheService!=null) audioCacheService.deleteCachedFile(src.uri);
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", src.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 6:
                    // Show track info.
                    if (playlist!=null) {
                        src = playlist.getItem(index);
                        if (src!=null) {
                            // showDialog leads to onPrepareDialog for DIALOG_PROGRESS, which reads
                            // pendingItem to start the lookup.
                            pendingItem = src;
                            showDialog(DIALOG_PROGRESS);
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

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart goes through this instance, and onStop unregisters
        // from the same one.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19617_activity_title);
        // The layout comes from setContentView(), which the base activity is expected to have
        // called during super.onCreate; recycler is used without a null check in many methods
        // below.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityHelper.getActivityIndex(this);
        }

        boolean infoRequested = false;

        // Restores track-info and refresh state; infoRequested records that a lookup was in
        // progress when the activity was destroyed.
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, including its spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            infoRequested = pendingItem!=null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored message back into the title view.
            if (statusText!=null) setStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Read only on a fresh start, so a rotation does not start the requested track again.
        if (startIntent!=null && savedInstanceState==null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, this activity decides how the list is obtained; when it is
        // busy, its broadcast will deliver the list.
        if (!Podcast19617_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19617_track_types, R.array.Podcast19617_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Ignore the one-day update interval while track info is being shown.
                boolean restarting = showingTrackInfo || infoRequested;
                // The age limit passed to the manager is 0 while track info is being restored and
                // 86,400,000 ms, 24 hours, otherwise.
                startPlaylistLoad(restarting?0L:86400000L);
            } else {
                // Create the playlist from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name and builder settings as expandPlaylist uses, so lists built either way
                // are configured alike.
                builder.name = "Podcast19617/podcast_playlist_22";
                builder = builder.addTracks(
                        this, R.array.Podcast19617_track_files, R.array.Podcast19617_track_titles,
                        R.array.Podcast19617_track_descriptions, R.array.Podcast19617_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19617_Episode";
                playlist = builder.build();
                // Creates the adapter at once since no manager round trip is needed.
                refreshList();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState==null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19617_track_types, R.array.Podcast19617_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast19617_PlaylistManager.isExpanding(this)) {
                // The playlist is expanding, so display the refresh action.
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display may be null, in which case displayRotation keeps -1.
        if (display!=null) displayRotation = display.getRotation();
    }

    /**
     * With managed dialogs onCreateDialog runs once per id until removeDialog; DIALOG_PROGRESS is
     * removed after each lookup so every request gets a new dialog and a new onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets the request,
                // so onSaveInstanceState will not store it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        if (infoTask!=null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section has a heading, a divider and a text; an empty or null value hides
        // all three, so the dialog shows only the fields that exist.
        if (id==DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView!=null) {
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText!=null) {
                    // A missing title is replaced by the track_has_no_title string rather than
                    // hidden.
                    titleText.setText(trackInfoTitle!=null && trackInfoTitle.length()>0?trackInfoTitle:getString(R.string.track_has_no_title));
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                    if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText!=null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
                    if (artistLine!=null) artistLine.setVisibility(View.GONE);
                    if (artistText!=null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                    if (albumHeading!=null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine!=null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText!=null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading!=null) albumHeading.setVisibility(View.GONE);
                    if (albumLine!=null) albumLine.setVisibility(View.GONE);
                    if (albumText!=null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if (trackInfoYear!=null && trackInfoYear.length()>0) {
                    if (yearHeading!=null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine!=null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText!=null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading!=null) yearHeading.setVisibility(View.GONE);
                    if (yearLine!=null) yearLine.setVisibility(View.GONE);
                    if (yearText!=null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                    if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine!=null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText!=null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine!=null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText!=null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                    if (descriptionHeading!=null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine!=null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText!=null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known and infoScrollY can be reached.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView!=null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading!=null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine!=null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText!=null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id==DIALOG_PROGRESS) {
            // Chooses the lookup for the pending item: a live stream fetches its remote info page,
            // an asset reads metadata from its file descriptor, and any other item reads metadata
            // from its uri. With no pending item, the dialog is removed and an error toast shown.
            final AudioItem item = pendingItem;
            if (item!=null) {
                if (item.type.isLiveStream()) {
                    // A stream whose page failed last time skips the fetch and shows only its
                    // title.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask pagetask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {
                            @Override
                            public final void onStreamInfo (StreamInfo streamInfo) {
                                if (streamInfo==null) {
                                    // A null result records this uri as bad, so the next request
                                    // for it skips the fetch.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public final void onError (String url, int code) {
                                // Only codes -3 and -1 keep the url; other error codes are ignored here.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = pagetask;
                        pagetask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // Shared by the asset and stream tasks: closes the progress dialog, clears the
                // request and fills the info fields before showing the result dialog.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo (TrackInfo info) {
                        removeDialog(DIALOG_PROGRESS);
                        infoTask = null;
                        pendingItem = null;
                        trackInfoTitle = item.title;
                        // Null info blanks artist, album and year.
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are opened through the AssetManager because their uri is a path inside
                // the APK, not a URL.
                if (item.isAsset()) {
                    AssetMetadataTask assettask = new AssetMetadataTask(listener);
                    infoTask = assettask;
                    try {
                        // Sound board items may live in a subfolder of the assets.
                        String path = item.uri;
                        String subfolder = playlist != null ? playlist.folder : null;
                        if (subfolder!=null && !"".equals(subfolder)) path = subfolder+"/"+path;
                        assettask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler!=null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                StreamMetadataTask streamtask = new StreamMetadataTask(listener);
                infoTask = streamtask;
                streamtask.execute(new String[]{item.uri});
                return;
            }
            // Posted for the same reason as above: the progress dialog is still being prepared.
            if (handler!=null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                        Toast.makeText(Podcast19617.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Inflates the options menu, promoting share to an always-visible icon when enabled and
     * removing share or refresh when not wanted.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share!=null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share!=null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Kept so the spinner methods can expand and collapse its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh may have been started before the menu existed.
            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshItem = null;
            // Removing the item and nulling the field together keeps startRefreshSpinner from
            // acting on a detached item.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup so its callback does not try to show dialogs for a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask!=null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The binding itself is released in onStop; only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Uses the same test as onPrepareOptionsMenu, so the toast appears only if the menu
            // state was stale.
            case R.id.goto_current_track:
                // Navigate to the current track if there is one.
                handled = true;
                boolean opened = false;
                if (playlist!=null && audioService!=null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (matches && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast19617_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // The episode activity receives the playlist through the manager's static
                        // slot and only the index through the intent.
                        Podcast19617_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first, so refreshList restores it once the expanded
                // list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19617");
                break;
            case R.id.share:
                handled = true;
                String nowPlaying = "";
                // An active service supplies its now-playing text, ignored when empty or equal to
                // the no_track string, followed by the current uri. For example, title text "Song"
                // and uri "u" give the listening_to string for "Song", a space, then "u".
                if (audioService!=null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle!=null && trackTitle.length()>0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem!=null) {
                        if (nowPlaying.length()>0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    // Without an active service, the share text is built from this list's current
                    // item, if it has one.
                    if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length()==0) {
                    nowPlaying = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.stop:
                handled = true;
                if (audioService!=null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.preferences:
                handled = true;
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            case R.id.repeat_mode_single:
                // Repeat the current track.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat all tracks.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                // No repeat.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        // Unhandled ids go to the superclass, so its menu items keep working.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on each pause so a later refreshList scrolls back to the same row.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // goto_current_track is shown only when the service plays this list and it has a current
        // index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item!=null) {
            boolean enabled = false;
            if (playlist!=null && audioService!=null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (matches && currentTrack != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored by setSoundWithStoragePermission, and the pending
     * index names the episode. Denial does nothing visible. The pending values are cleared in
     * every case, including unrelated codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * A list the manager had already expanded is expanded again; a saved one is reloaded with the
     * one-day age limit. Nothing happens for lists that are not expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // If the list was expanded while we were away, expand it again; if it was saved, reload it.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast19617_PlaylistManager.getStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status==PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info state, refresh flags and status text read back in onCreate. The
     * description scroll is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when a lookup is in progress, so onCreate can restart it.
        if (pendingItem!=null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView!=null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four local receivers, each guarded so a
     * repeated onStart without onStop adds nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // Bind to the audio service.
            Intent bindIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later on the main thread.
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it, until it is stopped.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService!=null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19617_cache.dat");
        }
        // The receivers are created only when null; onStop unregisters and nulls them, so each
        // start registers once.
        if (audioCacheReceiver==null) {
            IntentFilter acFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            acFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            acFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            acFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            acFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            acFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            acFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            acFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver!=null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, acFilter);
            }
        }
        if (audioServiceReceiver==null) {
            IntentFilter asFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            asFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            asFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            asFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            asFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            asFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, asFilter);
            }
        }
        if (setRingtoneReceiver==null) {
            IntentFilter rtFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, rtFilter);
            }
        }
        if (playlistReceiver==null) {
            IntentFilter plFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver!=null) {
                localBroadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }
    }

    /**
     * Saves the list if the manager is idle, cancels the sync, unbinds both services, unregisters
     * every receiver and drops cached views. The order matters: the cache save is requested before
     * audioCacheService is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap with one
        // the manager is running.
        if (playlistExpandable && !Podcast19617_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds a bind still in progress, which bindService counts as a binding.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // The adapter must stop using the cache service before it is unbound below.
        if (adapter!=null) adapter.setCacheService(null);
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver!=null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver!=null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver!=null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver!=null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so later lookups find the views again after the activity returns.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the playlist and stores it under "REPEAT_MODE" in a
     * shared preferences file. A non-empty message is shown in one reused toast, so quick presses
     * replace its text rather than queue several toasts.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toastString) {
        if (audioService!=null) audioService.setRepeatMode(mode);
        if (playlist!=null) playlist.repeatMode = mode;
        // Store the mode so it is available to the next activity launched.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences!=null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit!=null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is available as soon as this
                // returns.
                edit.commit();
            }
        }
        if (toastString!=null && toastString.length()>0) {
            if (toast==null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast!=null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Remembers the text for recreation and writes it to the track-title view, looked up again
     * after onStop cleared it.
     */
    private void setStatusText (String text) {
        statusText = text;
        if (trackTitleView==null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView!=null) trackTitleView.setText(text);
    }

    /**
     * False for null and for the uri that failed last, so only those skip the info-page fetch.
     */
    private boolean isNewBadHtml (String source) {
        return source!=null && !source.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; the cancel
     * listener handles back and outside taps.
     */
    private void showChoiceDialog (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the request at once, then on the main thread closes the progress dialog and shows
     * stream details in the info dialog. It can be called from a task callback, hence the post.
     * StreamInfo.empty() is compared by identity and, like null, gives just the item title with no
     * details.
     */
    private void showTrackInfo (final AudioItem audioItem, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String title;
                    String description;
                    if (streamInfo!=null && streamInfo!=StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song; otherwise just the item title.
                        if (streamInfo.getSongTitle().length()>0) title = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        else title = audioItem.title;
                        // A status of 0 means offline, and any other value means online.
                        String status = getString((streamInfo.status!=0)?R.string.metadata_status_online:R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        description = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    } else {
                        title = audioItem.title;
                        description = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Opens the episode activity for the clicked item.
     * @param index The position of the episode.
     */
    @Override
    public final void onEpisodeClick(int index) {
        // Negative indices are ignored. The playlist goes through the manager's static slot, and
        // the episode opens through IntentLauncher once the interstitial step ends.
        if (index>=0) {
            Intent episodeIntent = new Intent(this, Podcast19617_Episode.class);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", index);
            Podcast19617_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.showInterstitial(this, new IntentLauncher(this, episodeIntent));
        }
    }

    /**
     * Fills the context menu for a list item.
     *
     * @param menu The context menu to be filled in.
     * @param index The index of the selected item.
     */
    @Override
    public final void onCreateEpisodeMenu (ContextMenu menu, int index) {
        // Remote, non-live, uncached episodes get download, stream and transport entries based on
        // their cache state; other episodes get play, transport and delete entries based on
        // playback state. Share is added whenever enabled, but the cache-dependent entries need a
        // bound cache service.
        if (playlist!=null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item!=null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService!=null) {
                if (item!=null && item.isRemote() && !item.type.isLiveStream() && !audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; for example, an item in STOPPED state gets both
                        // entries unless it is STREAMING, which hides "download and play".
                        boolean canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) menu.add(14, index, 0, R.string.audio_context_menu_stream);

                    // Current means the service plays this same list and this index is its current
                    // item.
                    boolean isCurrent = audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        // Rewind appears only once the service has moved past position 0; for
                        // other tracks it depends on saved cache progress.
                        if (audioService!=null && audioService.getPosition()>0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri)>0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    // playlist.state is copied from the service by transferPlaylistToService, so
                    // it reflects playback only for a list the service has seen.
                    AudioService.PlaybackState status = playlist.state;
                    if (!isCurrent || status!=AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (status==AudioService.PlaybackState.Playing || status==AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (status!=AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService!=null && audioService.getPosition()>0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri)>0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for files that are actually in the cache.
                    if (item!=null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19617_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the manager to read the playlist JSON, passing the age limit; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad (long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.action.LOAD", null, this, Podcast19617_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19617_playlist.json");
        loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistToFile () {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.action.SAVE", null, this, Podcast19617_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19617_playlist.json");
        // The intent carries only the filename, so the list to save must be put in the manager's
        // static slot before the service starts.
        Podcast19617_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty playlist built with this activity's settings, passes the
     * resource arrays to fill it from, and starts the spinner. The result returns as
     * PLAYLIST_EXPANDED or ERROR, and the manager saves the list itself.
     */
    private void expandPlaylist () {
        Intent playlistIntent = new Intent("com.mivorio.dev430593.app578365.Podcast19617.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19617_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast19617/podcast_playlist_22";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19617_Episode";
        Podcast19617_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19617_track_files);
        playlistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19617_track_titles);
        playlistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19617_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19617_track_types);
        playlistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19617_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void transferPlaylistToService (Playlist newList) {
        if (audioService!=null && newList!=null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList!=null) {
                Playlist.ensureInitialized();
                // If the service's list equals ours, its current index is already right and is
                // left alone; a service list for a different playlist ends the method without
                // handing anything over.
                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentTrack = oldList.getCurrentIndex();
                    // The old index is kept only if the new list's item at that index is what the
                    // service is playing. Otherwise the item is searched by identity, then by uri;
                    // an index of -1 leaves the new list's own index unchanged.
                    if (currentTrack==-1 || !AudioItem.areSame(newList.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Favor the item the audio service is actually playing.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem!=null) {
                            currentTrack = newList.indexOf(serviceItem);
                            if (currentTrack==-1) {
                                currentTrack = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the playback state so menus built from the new list match what the
                // service is doing.
                newList.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist and cache
     * service, restores the scroll position, then carries out any pending auto-play.
     */
    private void refreshList() {
        if (recycler==null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast19617));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                // These may have changed since we last refreshed.
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheService(audioCacheService);
            }
        }
        restoreListPosition();

        if (playlist!=null && audioService!=null) {
            // Auto-play starts only when the service is stopped, or paused on another list; a
            // service playing or paused on this list keeps its track. Either way the request is
            // consumed.
            if (autoPlayTrack>=0) {
                boolean playlistTrackMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistTrackMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or autoPlayFirst there is nothing to start, and the
                // method returns here.
                if (!autoPlayFirst) return;
                boolean playlistTrackMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistTrackMatches)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Returns SEQUENTIAL as written, the value every builder and reloaded playlist here receives.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist!=null) mode = playlist.shuffleMode;
            else if (audioService!=null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads the saved first row from the activity's private preferences; 0 when nothing was saved
     * yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefers = getPreferences(Context.MODE_PRIVATE);
        if (prefers!=null) {
            int index = prefers.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playlist's state name
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager!=null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index==-1) index = 0;
            SharedPreferences prefers = getPreferences(Context.MODE_PRIVATE);
            if (prefers!=null) {
                SharedPreferences.Editor edit = prefers.edit();
                if (edit!=null) {
                    edit.putInt("listIndex", index);
                    if (playlist!=null) {
                        // state must not be null, or name() throws.
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and describe the same playlist; the receivers and prev/next
        // rely on this test.
        return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings () {
        // Before API level 23 the write-settings permission is granted at install, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony () {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, so only a reported
        // PHONE_TYPE_NONE blocks ringtones.
        return tm==null || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted () {
        // Only the exact "mounted" state counts; read-only mounts fail this check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner () {
        // Without a menu item yet, remember to start spinning once it exists.
        if (refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner () {
        if (refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even when there is no item, so a remembered start does not run later.
        refreshSpinning = false;
    }

    /**
     * Records the pending sound and checks the storage permission: if missing, it asks directly or
     * after showing a rationale, with the sound type as request code; if granted, the sound is set
     * now and the pending values cleared.
     */
    private void setSoundWithStoragePermission (int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialog, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // onRequestPermissionsResult maps this request code back
                                        // to ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Podcast19617.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Records the pending sound and offers to open the system write-settings screen for this
     * package; declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsThenSet (int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                                // The return lands in onActivityResult with
                                // REQUEST_WRITE_SETTINGS, which continues to the storage check.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for ringtones; each failure shows its own toast. Otherwise SetRingtoneService
     * receives the item, the playlist's folder and the sound type.
     */
    private void setAsSound (int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName (int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Checks the permission again rather than the result code, which the settings screen does not
     * use; a granted permission continues with the recorded sound.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode==REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType!=-1 && pendingPermissionIndex!=-1) {
                    setSoundWithStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Moves the playlist cursor first, then, when the adapter has an item and the service is set,
     * hands over the list and starts PLAY at that index. If either is missing, nothing starts but
     * the cursor has still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter!=null) item = (AudioItem) adapter.getItem(index);
        if (item!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
            if (audioCacheService!=null) {
                // Resume from the saved position.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            trackTitleView = null;
            // Binding with the same intent lets a service started before the connection existed
            // report back through audioConnection.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable () {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady (int color, int index) {
        // -1 means no color was found, and the previous color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Builds the "listening to" share text: the title, then album, artist and formatted date in
     * parentheses when present, then the uri. For example, title "Ep 1" with only artist "A" gives
     * "Ep 1 (A) " followed by the uri. Without a title the uri alone is used, and a null item
     * gives an empty argument.
     */
    private String buildNowPlayingText (AudioItem item) {
        String itemText = "";
        if (item!=null) {
            if (item.title!=null && item.title.length()>0) {
                String text = item.title;
                boolean hasAlbum = item.album!=null && item.album.length()>0;
                boolean hasArtist = item.artist!=null && item.artist.length()>0;
                boolean hasYear = item.year!=null && item.year.length()>0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = item.title + " (";
                    if (hasAlbum) {
                        text += item.album;
                        if (hasArtist) {
                            text += ", " + item.artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(item.year);
                            // The year field is parsed as a date and shown abbreviated by
                            // DateUtils in the device's locale.
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        text += item.artist;
                        if (hasYear) {
                            Date date = DateParser.parse(item.year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(item.year);
                        text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text += ")";
                }
                itemText = (text.length()>0 ? text + " " : text) + item.uri;
            } else {
                if (item.uri!=null && item.uri.length()>0) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    // Brings the cache states of the playlist items in line with the files and the audio service.
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask () {
        }

        @Override
        protected final Object doInBackground (Object[] source) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast19617.this.playlist;
            AudioService audioService = Podcast19617.this.audioService;
            // A local copy, so the loop keeps a stable reference when onStop clears the field.
            AudioCacheService audioCacheService = Podcast19617.this.audioCacheService;
            boolean itemChanged = false;
            if (playlist!=null && audioCacheService!=null) {
                // When the cache storage is not available, every file-existence check below counts
                // as missing.
                boolean filesAllowed = NetworkPolicy.isCacheAvailable();
                boolean downloadsAllowed = NetworkPolicy.isDownloadAllowed();
                if (audioService!=null) {
                    boolean running = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, each item is compared with an empty
                    // item, so none match.
                    AudioItem playing = running? audioService.getCurrentItem(): AudioItem.empty();
                    int size = playlist.size();
                    for (int i=0; i<size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item!=null) {
                            String urlOrPath = item.uri;
                            boolean matches = item.isSameAs(playing);
                            if (audioCacheService.contains(urlOrPath)) {
                                CacheItem status = audioCacheService.getItem(urlOrPath);
                                // A pinned entry whose file is gone is unpinned; an unpinned
                                // DOWNLOADED entry is pinned if its file exists, or reset to NONE
                                // if not. For example, a DOWNLOADED entry whose file was deleted
                                // becomes NONE and can be downloaded again.
                                if (status.pinned) {
                                    boolean exists = filesAllowed && audioCacheService!=null && status.fileName!=null && status.fileName.length()>0 && new File(audioCacheService.getFilePath(status.fileName)).exists();
                                    if (!exists) {
                                        audioCacheService.setPinned(urlOrPath, false);
                                        itemChanged = true;
                                    }
                                } else if (status.state==CacheItem.CacheState.DOWNLOADED) {
                                    boolean reserved = filesAllowed && audioCacheService!=null && status.fileName!=null && status.fileName.length()>0 && new File(audioCacheService.getFilePath(status.fileName)).exists();
                                    if (reserved) {
                                        audioCacheService.setPinned(urlOrPath, true);
                                    } else {
                                        audioCacheService.setStatus(urlOrPath, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                CacheItem.CacheState status2 = status.state;
                                // Queued remote, non-live items get their download requested again
                                // when network policy allows it.
                                if (downloadsAllowed && status2 == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status2 == CacheItem.CacheState.PLAYING ||
                                           status2 == CacheItem.CacheState.STREAMING) {
                                    // The item is not the playing one, or the service plays another list.
                                    if (!running || !matches) {
                                        audioCacheService.setStatus(urlOrPath, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The current item's state follows the audio service.
                            if (running && matches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(urlOrPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(urlOrPath, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(urlOrPath, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i=0; i<size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item!=null) {
                            String urlOrPath = item.uri;
                            if (audioCacheService.contains(urlOrPath)) {
                                CacheItem status = audioCacheService.getItem(urlOrPath);
                                if (status.pinned) {
                                    boolean exists = filesAllowed && audioCacheService!=null && status.fileName!=null && status.fileName.length()>0 && new File(audioCacheService.getFilePath(status.fileName)).exists();
                                    if (!exists) {
                                        audioCacheService.setPinned(urlOrPath, false);
                                        itemChanged = true;
                                    }
                                } else if (status.state==CacheItem.CacheState.DOWNLOADED) {
                                    boolean reserved = filesAllowed && audioCacheService!=null && status.fileName!=null && status.fileName.length()>0 && new File(audioCacheService.getFilePath(status.fileName)).exists();
                                    if (reserved) {
                                        audioCacheService.setPinned(urlOrPath, true);
                                    } else {
                                        audioCacheService.setStatus(urlOrPath, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean) result;
            // A cancelled task's result is ignored, and Boolean.FALSE skips the redraw.
            if (!isCancelled() && itemChanged && recycler!=null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
        }
    }
}
