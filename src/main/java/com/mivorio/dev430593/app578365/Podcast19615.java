/*
 * Shows one podcast playlist in a RecyclerView and drives playback through a bound AudioService
 * and offline downloads through a bound AudioCacheService. onCreate either builds the playlist at
 * once from resource arrays or asks Podcast19615_PlaylistManager to load or expand a saved JSON
 * file; that result comes back as a local broadcast to PlaylistManagerReceiver, which installs the
 * playlist, matches it against the service's playlist and rebinds the adapter. onStart binds both
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them
 * again, so the two methods must stay paired. The episode context menu encodes an action in the
 * group id and the playlist position in the item id, and onContextItemSelected decodes both.
 * Setting a ringtone runs through a write-settings step and a storage-permission step that keep
 * their request in two pending fields until a result arrives.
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

public class Podcast19615 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism; the "retrieving"
     * progress dialog is one above the info dialog, so it is 3.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_RETRIEVING_TRACK_INFO = DIALOG_TRACK_INFO + 1;

    /**
     * Static and shared by every instance; onCreateEpisodeMenu offers the two download entries
     * only while it is true.
     */
    private static boolean offlineDownloadsEnabled;
    /**
     * One checker for all instances, created once in the static block below and used by
     * isParentReachable.
     */
    private static MivorioActivity.NavigationChecker navigationChecker;

    static {
        Podcast19615.navigationChecker = new MivorioActivity.NavigationChecker();
    }

    /**
     * Taken from the WeakBinder's reference on connect, so it can be null even when a connection
     * exists; onDestroy nulls it, while onServiceDisconnected only clears audioServiceConnected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between onServiceConnected and onStop or a disconnect of the cache service.
     */
    private boolean audioCacheBound;
    /**
     * Set as soon as the cache bind is issued so onStart does not bind a second time while the
     * connection is still pending; onStop clears it together with audioCacheBound.
     */
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started cache reconciliation; a new task replaces it on every service
     * connection and on each LOADED cache broadcast, and onStop cancels it.
     */
    private PlaylistLoadTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the info dialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog's ScrollView, written in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text of the info dialog; each of these strings hides its section of the dialog when it is
     * null or empty, and all of them survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is running, it is saved as
     * "GettingTrackInfo" and restarts the lookup after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup failed with code -1 or -3; isNewTitle compares
     * against it so that stream is not queried again, and it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track types say the playlist can be expanded from the network; it decides
     * between manager-driven loading and an in-memory build, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both playlist and service are ready; onServiceConnected and
     * refreshAdapter clear it after one attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that was requested before the menu existed, so onCreateOptionsMenu
     * can expand it later.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK and cancel listeners
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private LoadTask pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int accentColor;
    private String statusText;
    /**
     * Passed to ActivityHelper.getActivityTitle when share text falls back to the activity title.
     */
    int titleIndex = -1;
    /**
     * Holds the request id (1 ringtone, 2 notification, 3 alarm) and the playlist position across
     * the permission dialogs and the settings screen; -1 in both means nothing pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int unsetTrackIndex = -536870913;
    private int unsetSeekPosition = -536870913;
    private boolean audioServiceConnected = false;
    private boolean audioServiceStartRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the main thread; task
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none, and it is cleared after one play attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, adopts the service's playlist when it is the same one, so both share one object
     * with the same index and state; when the service has no playlist or an empty one, it is given
     * ours; when it holds a different non-empty playlist, nothing is handed over. Either way a
     * cache sync starts and any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries only a reference, so the service can come back null; the block
            // below checks for that before using it.
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            audioServiceConnected = true;

            if (playlist != null && audioService != null) {
                Playlist nowPlayingPlaylist = audioService.getPlaylist();
                if (nowPlayingPlaylist != null && nowPlayingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(nowPlayingPlaylist)) {
                        // Swapping in the service's instance keeps the list and the service on one
                        // shared index and state.
                        playlist = nowPlayingPlaylist;
                        // The same player-type value 2 is written on every hand-over and in every
                        // PLAYER_TYPE extra in this class.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlayingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // A fresh sync now that the service is known, so play/pause states in the cache
                // can be matched to the current track.
                cacheSyncTask = new PlaylistLoadTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit AutoPlayTrack wins over autoPlayPending; both flags are cleared so
                // the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilding the menu reruns onPrepareOptionsMenu, which needs the service to decide
            // whether goto_current_track is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache at the shared "audio_cache.dat" and preloads this podcast's own
            // file; the later LOADED broadcast for either file starts another sync.
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            audioCacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19615_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // recyclerView is assumed set by onCreate before any service connects.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // Syncs at once with whatever the cache already holds, without waiting for the LOADED
            // broadcast.
            cacheSyncTask = new PlaylistLoadTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Drops the pending load task and detaches the cache from the adapter so rows stop
            // querying a lost service.
            pendingCacheTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The cast selects the setCacheService overload that takes a LoadTask, so the null
                // is unambiguous.
                adapter.setCacheService((LoadTask) null);
            }
        }
    };

    // Toggles the visibility of the current time view
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed-time label from the service position, and posts itself
     * again every 1000 ms only while the service is playing, so the loop ends on its own on pause
     * or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            String timeStr;
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 shows "0:00", though the bar still receives -1.
                    if (position != -1) {
                        timeStr = FormatUtils.formatDurationMillis(position);
                    } else {
                        timeStr = "0:00";
                    }
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(timeStr);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast19615.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True only while a service is held and its playlist is the same as this screen's; the service
     * receiver and prev/next buttons both gate on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null &&
                this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a PLAY intent to AudioService with track index, player type 2, playlist id, the
     * manager's action prefix and an optional title. It also attaches a PendingIntent for the
     * manager's load intent on the same JSON file, made with a fresh RequestCodes.next() code so
     * it is not merged with an earlier PendingIntent that has the same request code and an equal
     * intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast19615_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        }
        Intent loadIntent = Podcast19615_PlaylistManager.createLoadIntent(context, "Podcast19615_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent; download-and-play passes it to the cache
     * as the intent to fire when the file is ready.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int requestId) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds the share text for one item: the title, then album, artist and formatted date in
     * brackets when present, then the uri, all inserted into the listening_to string. With title
     * "Ep 1", album "Show", artist "Ann" and no year the label is "Ep 1 (Show, Ann) " followed by
     * the uri. An item without a title yields just its uri, and a null item yields an empty label,
     * which is still passed through listening_to.
     */
    private String buildItemLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                label = title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            // DateParser.parse is expected to return a date here; getTime() is
                            // called on it directly.
                            Date date = DateParser.parse(year);
                            label += ", " + DateUtils.formatDateTime(Podcast19615.this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            label += ", " + DateUtils.formatDateTime(Podcast19615.this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        label += DateUtils.formatDateTime(Podcast19615.this, date.getTime(),
                                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    label += ")";
                }
                // The title branch always has a non-empty label at this point, so a space always
                // separates it from the uri.
                label += (label.length() > 0 ? " " : "") + item.uri;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of setting a ringtone. If storage writing is already granted, the action runs at
     * once and the pending fields are cleared; otherwise the system request goes out, preceded by
     * an explanation dialog when Android asks for a rationale, and onRequestPermissionsResult
     * finishes the work using the stored position.
     */
    private void requestStoragePermission(int requestId, int itemId) {
        pendingPermissionRequest = requestId;
        pendingPermissionItem = itemId;
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionRequest, which equals
                                        // requestId here, as the request code
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Podcast19615.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Request ids 1, 2 and 3 map to ringtone, notification and alarm, the same mapping as
            // the context menu groups and onRequestPermissionsResult.
            switch (requestId) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * First step when the app may not write system settings: after the user agrees it opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes with the storage step if the right was granted.
     */
    private void requestSettingsPermission(int requestId, int itemId) {
        pendingPermissionRequest = requestId;
        pendingPermissionItem = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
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
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis is passed
     * through as the allowed age, and the outcome returns as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.action.LOAD",
                null, Podcast19615.this, Podcast19615_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19615_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog for a live stream. The lookup references are cleared first so the
     * progress dialog's cancel listener cannot cancel a task that has already finished. Work is
     * posted to the main-thread handler, where the progress dialog is removed and the info dialog
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    String newTitle;
                    String newShoutcast;
                    // StreamInfo.empty() is compared by identity, so only that exact object counts
                    // as "no info".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        newTitle = item.title;
                        final String title = streamInfo.getSongTitle();
                        // getSongTitle() is expected to be non-null here; a non-empty stream
                        // title is shown under the item title after a blank line.
                        if (title.length() > 0) {
                            newTitle += newLine;
                            newTitle += newLine;
                            newTitle += streamInfo.getSongTitle();
                        }
                        // status is read as online when non-zero and offline when zero.
                        newShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        newTitle = item.title;
                        newShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoTitle = newTitle;
                    trackInfoShoutcast = newShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTitle(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last uri whose lookup failed; onPrepareDialog
     * uses it to skip a network query for a stream that failed before.
     */
    private boolean isNewTitle(String newTitle) {
        return newTitle != null && !newTitle.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's getFilePath and checks the file on disk; false
     * when the service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to the service and to the local playlist, stores its enum name under
     * "REPEAT_MODE" with a synchronous commit, and shows a toast only when a message is given; the
     * options menu passes null, so menu changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The preferences file named here differs from this class's name, so the stored mode is
        // read by whatever code opens that same file.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            if (toastString != null && toastString.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart through its which argument; back or
     * outside taps go to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the text for saved state and writes it into the track_title view, looking the view up
     * again whenever the cached reference has been cleared.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Plays one track: moves the playlist cursor, reads the item from the adapter at the same
     * position, hands the playlist to the service and sends its play action with TRACK_INDEX, plus
     * SEEK_TO when the cache holds a saved position of 0 or more. Nothing happens without an item
     * or a held service.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(position);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // Action and class come from the service object itself, so the intent reaches
            // whichever service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Podcast19615.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                final int progress = audioCacheService.getProgress(trackItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Forces setStatusText to look the view up again next time.
            trackTitleView = null;
            // Because audioService must be non-null to reach here, this bind runs only when the
            // service object is still held but the connection flag has been cleared.
            if (!audioServiceConnected) {
                audioServiceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position is valid and that the item is not a live stream, then hands item, playlist folder
     * and type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        final boolean externalStorageAvailable = isExternalStorageMounted();
        if (externalStorageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast19615.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast19615.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Podcast19615.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Podcast19615.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast19615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and every
     * caller in this class passes one of the three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameResId);
    }

    /**
     * Seeds the manager with an empty playlist that carries name, modes and detail activity, then
     * asks it to expand the four track resource arrays and save to the JSON file afterwards; the
     * result comes back as PLAYLIST_EXPANDED, and the refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast19615_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast19615/podcast_playlist_19";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19615_Episode";
        // The intent carries only resource ids and the file name; the playlist shell reaches the
        // manager through its static loaded-playlist slot, so this must be set before
        // startService.
        Podcast19615_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19615_track_files);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19615_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19615_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19615_track_types);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19615_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps the playlist (and cache, if bound) into the
     * existing one, then restores the saved scroll position. A pending autoplay starts only when
     * the service is stopped, or paused on a different playlist, so playback already under way on
     * this playlist is not restarted; the flags are cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, audioCacheService, R.layout.podcast_list_row_podcast19615));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 3 while the service is paused on this same playlist leaves
            // playback alone and just clears the request.
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlistMatches) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The mode returned here is what onCreate, expandPlaylist and the playlist receiver assign to
     * a new or loaded playlist.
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

    /**
     * Reads "listIndex" from this activity's private preferences, default 0, and scrolls the list
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist state name and current index, with a synchronous commit; nothing is written before
     * the layout manager exists.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Below Android 6.0 write-settings is granted at install time, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * True when there is no telephony manager or its phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu item does not exist yet, refreshInProgress stays true and onCreateOptionsMenu
     * calls back here once it does; after the item is expanded the flag is cleared.
     */
    private void showRefreshAction() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setLoadedPlaylist, which must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.action.SAVE",
                null, Podcast19615.this, Podcast19615_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19615_playlist.json");
        Podcast19615_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Takes over the playback position of the service's playlist when the same playlist was reloaded
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // When the service already holds exactly the local playlist, the index is left alone and
        // only the state is copied. Otherwise the service's index is kept if the loaded list has
        // the service's current item at that index; if not, the item is searched by identity and
        // then by uri. Example: the service is at 4, a new episode was added at the top, so index
        // 4 holds a different item and indexOf finds it at 5. With no service playlist, the loaded
        // one is handed over unchanged.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before any comparison of playlists in this method.
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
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
                loadedPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) {
            return;
        }
        // Opens the episode detail screen; the playlist goes through the manager's static slot,
        // and the launch is wrapped so it happens after AdHelper's interstitial.
        Intent intent = new Intent(Podcast19615.this, Podcast19615_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast19615_PlaylistManager.setLoadedPlaylist(playlist);
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row menu. Group ids carry the action (11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share) and
     * the item id carries the playlist position, which onContextItemSelected decodes. Everything
     * but share needs a bound cache service.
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
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                // Remote, not local and not yet cached: offer download or stream actions; the else
                // branch covers local or cached files.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isCached(item.uri)) {
                    if (offlineDownloadsEnabled) {
                        CacheItem.CacheState state;
                        // Downloading is offered unless the file is already queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download-and-play is hidden while the same uri is streaming, leaving
                            // plain download.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Streaming is offered unless it is already streaming, downloading, downloaded
                    // or playing.
                    boolean canStream = audioCacheService != null
                            && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // This branch calls playlist.isSamePlaylist without checking for null; playlist was
                    // already checked at the top of the method.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // When audioService is null isCurrentTrack is false, so these service calls
                    // are short-circuited; this branch reads live service state, while the else
                    // branch reads playlist.state.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // Play stays available unless this track is current and already playing.
                    AudioService.PlaybackState playerState = playlist.state;
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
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
                    // Delete appears only for files the cache holds.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added regardless of the cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    // The two preceding calls return values that are not kept; the event is
                    // recorded with fixed strings.
                    Analytics.trackEvent("Podcast", "Play", "Podcast19615");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastString;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastString = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastString = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The starting mode is the playlist's, so every tap moves on to the next mode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // With a playlist in OFF the first tap sets ONE_TRACK, the next ALL_TRACKS, the
                // next OFF again, each with its toast.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return Podcast19615.navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // When settings may already be written, go straight to the storage step;
                        // otherwise the settings screen comes first and onActivityResult resumes
                        // the flow.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String label = buildItemLabel(item2);
                                // Fallback share text built from the activity title.
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                            ActivityHelper.getActivityTitle(this, titleIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Setting trackInfoItem before showDialog matters: onPrepareDialog for
                            // the progress dialog reads it to choose and start the lookup.
                            trackInfoItem = item2;
                            showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent apart from other play
                            // intents.
                            int requestId = RequestCodes.next();
                            PendingIntent foregroundIntent = createPlayPendingIntent(Podcast19615.this, playlist,
                                    position, item2.title, requestId);
                            if (foregroundIntent != null) {
                                // With a bound cache the call is direct; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the play PendingIntent starts the
                                // cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item2.uri, false, true, foregroundIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT",
                                            foregroundIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast19615");
                            } else {
                                Toast.makeText(Podcast19615.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Plain download without autoplay; the unbound path sends AUTOPLAY
                                // false.
                                audioCacheService.download(item2.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19615");
                    break;

                case 16:
                    // Pause and stop act only when the selected row is the service's current track
                    // on this playlist.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind on the current track seeks the service to 0 and resets the cached
                    // position; on another track only the cached position is reset. The list is
                    // redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String trackPath = playlist.getUri(position);
                                audioCacheService.setProgress(trackPath, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String trackPath = playlist.getUri(position);
                            audioCacheService.setProgress(trackPath, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast19615_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was running when state was saved, so it counts like an open info dialog
            // when choosing the load age below.
            if(trackInfoItem!=null)
                needTrackInfo = true;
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
        if (intent != null && savedInstanceState == null) {
            // Only a fresh launch reads AutoPlayTrack; after recreation the request is not
            // repeated.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is busy, playlist stays null here and is filled in by
        // PlaylistManagerReceiver.
        if (Podcast19615_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast19615_track_types, R.array.Podcast19615_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast19615_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast19615_track_types, R.array.Podcast19615_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; it becomes 0 when the info dialog is showing or a
                // lookup must be restarted.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || needTrackInfo) {
                    maxAgeMillis = 0L;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast19615/podcast_playlist_19";
                final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast19615_track_files, R.array.Podcast19615_track_titles,
                        R.array.Podcast19615_track_descriptions, R.array.Podcast19615_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19615_Episode";
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case Podcast19615.DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case Podcast19615.DIALOG_RETRIEVING_TRACK_INFO:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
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
        if (needRefreshAction) {
            // Stored so showRefreshAction and hideRefreshAction can expand and collapse it later;
            // null means no refresh item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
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
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    // Opens the detail screen only when the service plays this playlist and it has
                    // a current index; otherwise a "no current track" toast is shown and the item
                    // still counts as handled.
                    if (playlistMatches && currentTrackIndex != -1) {
                        Intent trackIntent = new Intent(Podcast19615.this, Podcast19615_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast19615_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(trackIntent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(Podcast19615.this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, because a new adapter binding after the expand
                // restores it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19615");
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

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                Playlist.RepeatMode repeatMode;
                if (item.getItemId() == R.id.repeat_mode_off) {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;
                }
                if (item.getItemId() == R.id.repeat_mode_single) {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;
                }
                if (item.getItemId() == R.id.repeat_mode_all) {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;
                }
                break;

            case R.id.share:
                String title1 = "";
                // With an active service, text is the service's now-playing text plus the current
                // uri; otherwise the playlist's current item is labelled by buildItemLabel; an
                // empty result falls back to the activity title.
                if (audioService != null && audioService.isActive()) {
                    String title2 = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is treated as having nothing
                    // to share.
                    if (title2 != null && title2.length() > 0 && !title2.equals(getString(R.string.no_track))) {
                        title1 = getString(R.string.listening_to, title2);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        if (title1.length() > 0) {
                            title1 += " ";
                        }
                        title1 += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title1 = buildItemLabel(playlist.getCurrentItem());
                }
                if (title1.length() == 0) {
                    title1 = getString(R.string.listening_to,
                            ActivityHelper.getActivityTitle(this, titleIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title1);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position each time the screen leaves the foreground, so
        // restoreListPosition can reapply it.
        saveListPosition();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is being retained.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Podcast19615.DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty title is replaced by the track_has_no_title text rather than
                        // hidden.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out; an
                                // immediate scrollTo would be clamped to the old content height.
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
                    return;
                }
                break;

            case Podcast19615.DIALOG_RETRIEVING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                // Live streams use RemoteTrackInfoTask unless the uri failed before, in which case
                // an empty info is shown at once; assets are read through an AssetFileDescriptor;
                // every other uri goes to StreamMetadataTask. With no item the dialog is removed
                // and a toast shown.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTitle(item.uri)) {
                            trackInfoItem = item;
                            RemoteTrackInfoTask.DownloadListener streamListener = new RemoteTrackInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remember the url only for these two codes
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    trackInfoItem = item;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                            // When info is present its title is expected to be non-null; an empty
                            // title falls back to the item's.
                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            final String path = item.uri;
                            final String audioFolder = playlist != null ? playlist.folder : null;
                            // A playlist folder is prefixed to the asset path: folder "audio" and
                            // uri "ep1.mp3" give "audio/ep1.mp3"; with no folder or an empty one
                            // the uri is used as is.
                            final String filePath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Removal is posted so it runs after onPrepareDialog for this same
                                // dialog has returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] {item.uri});
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                            Toast.makeText(Podcast19615.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                if (playlistMatches && currentTrackIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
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
            PlaylistStatus status = Podcast19615_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceConnected) {
            if (!audioServiceStartRequested) {
                audioServiceStartRequested = true;
                Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
                        Podcast19615.this, AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if(!audioCacheBound){
            if(!audioCacheBindRequested) {
                audioCacheBindRequested = true;
                Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                startService(serviceIntent);
                bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
        else {
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast19615_cache.dat");
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast19615_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceConnected || audioServiceStartRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceStartRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((LoadTask)null);
        }
        // Runs before audioCacheService is nulled below, so the save request still gets the bound
        // instance.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int toolbarColor) {
        if (bodyColor != -1) {
            accentColor = bodyColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class PlaylistLoadTask extends AsyncTask {

        @Override
        protected final Object doInBackground( Object[] params ){
            boolean changed = false;
            Playlist playlist = Podcast19615.this.playlist;
            AudioCacheService audioCacheService = Podcast19615.this.audioCacheService;
            AudioService audioService = Podcast19615.this.audioService;
            if (playlist != null && audioCacheService != null ) {
                final boolean prefsAllowCaching = NetworkPolicy.isCacheAvailable();
                final boolean prefsAllowQueueStart = NetworkPolicy.isDownloadAllowed();

                if (audioService != null) {
                    String path;
                    final boolean matchesNowPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    // AudioItem.empty() stands in for no current item, so no track counts as now
                    // playing when the service is on another playlist.
                    AudioItem nowPlayingItem = matchesNowPlayingPlaylist? audioService.getCurrentItem(): AudioItem.empty();
                    final int playlistSize = playlist.size();
                    for( int trackNumber=0; trackNumber<playlistSize && !isCancelled(); ++trackNumber ){
                        AudioItem item = playlist.getItem( trackNumber );
                        if( item==null )
                            continue;
                        path = item.uri;
                        final boolean nowPlaying = item.isSameAs( nowPlayingItem );

                        if( audioCacheService.contains(path) ){
                            CacheItem cacheItem = audioCacheService.getItem( path );
                            // A pinned entry is unpinned when caching is not available or its file
                            // is gone; an unpinned DOWNLOADED entry is pinned when the file exists
                            // and caching is available, otherwise reset to NONE. Example: a pinned
                            // episode whose file was deleted is unpinned and marks the list
                            // changed.
                            if(cacheItem.pinned){
                                if(!(prefsAllowCaching && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setPinned(path, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED){
                                if(prefsAllowCaching && cachedFileExists(cacheItem.fileName))
                                    audioCacheService.setPinned( path, true );
                                else{
                                    audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are restarted only when the network policy allows
                            // it, and only for remote tracks that are not live streams.
                            if(prefsAllowQueueStart && cacheState==CacheItem.CacheState.QUEUED){
                                if(item.isRemote() && !item.type.isLiveStream())
                                    audioCacheService.download( item.uri, false );
                            }
                            else if( (cacheState==CacheItem.CacheState.PLAYING || cacheState==CacheItem.CacheState.STREAMING)
                                    && ( !matchesNowPlayingPlaylist || !nowPlaying ) ){
                                audioCacheService.setStatus( path, CacheItem.CacheState.STOPPED );
                                changed = true;
                            }
                        }
                        if( matchesNowPlayingPlaylist && nowPlaying ){
                            if(audioService.isPlaying()) {
                                audioCacheService.setStatus( path, audioService.isStreaming()?
                                        CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING);
                            }
                            else if(audioService.isPaused()) {
                                audioCacheService.setStatus( path, CacheItem.CacheState.PAUSED );
                            }
                            else {
                                // A current track that is neither playing nor paused keeps its
                                // cache state and does not mark the list changed.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    String path;
                    final int playlistSize = playlist.size();
                    for( int trackNumber=0; trackNumber<playlistSize && !isCancelled(); ++trackNumber ){
                        AudioItem item = playlist.getItem( trackNumber );
                        if( item==null )
                            continue;
                        path = item.uri;
                        if( audioCacheService.contains(path) ){
                            CacheItem cacheItem = audioCacheService.getItem( path );
                            if(cacheItem.pinned){
                                if(prefsAllowCaching && cachedFileExists(cacheItem.fileName))
                                    continue;
                                audioCacheService.setPinned(path, false);
                            }
                            else {
                                if(cacheItem.state!=CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(prefsAllowCaching && cachedFileExists(cacheItem.fileName))
                                    audioCacheService.setPinned( path, true );
                                else{
                                    audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled(){
        }

        @Override
        protected final void onPostExecute( Object result ){
            // doInBackground always returns a Boolean, so this cast holds.
            boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int seekPosition;
            if (!isPlayingThisPlaylist()) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needToast;
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                needToast = false;
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(uri) != -1) {
                            needToast = true;
                        }
                    }
                }
                if (needToast) {
                    Toast.makeText(Podcast19615.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast19615_cache.dat")) {
                        // Replaces the sync reference without cancelling a task already running,
                        // so two syncs can overlap.
                        cacheSyncTask = new PlaylistLoadTask();
                        if(cacheSyncTask!=null){
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast19615.this, message, Toast.LENGTH_LONG).show();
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // the same one as the old local playlist, so the new one is handed over only then.
                boolean hadTrackPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast19615_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (hadTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hadTrackPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast19615_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    if (hadTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.Podcast19615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusStr);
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
}
