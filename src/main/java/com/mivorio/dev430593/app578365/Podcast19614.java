/*
 * The activity lists podcast episodes in a RecyclerView, plays them through a bound AudioService
 * and downloads them through a bound AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves, cancels the sync task, unbinds and
 * unregisters, so every start is balanced by its stop. The `playlist` field is built either here
 * from resource arrays or by the Podcast19614_PlaylistManager service, whose PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts swap it in and refresh the adapter. Per-episode context-menu groups
 * route play, pause, download, delete, share, info and ringtone actions to the services. A
 * background CacheSyncTask reconciles cache entries with the player, and the ringtone permission
 * steps carry the pending type and track in fields across dialogs and callbacks.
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

/**
 * Registers itself as the adapter's click and context-menu listener, so row taps arrive in
 * onEpisodeClick and menu building in onCreateEpisodeMenu; the menu choices then come back through
 * onContextItemSelected.
 */
public class Podcast19614 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Static flag that gates the "download" and "download and play" entries in
     * onCreateEpisodeMenu; no other code reads it.
     */
    private static boolean cacheEnabled;

    /**
     * Id for the dialog that shows the loaded track details; onCreateDialog inflates it and
     * onPrepareDialog fills it from the trackInfo* fields each time it is shown.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    /**
     * Id for the indeterminate progress dialog; showing it is what starts the info load, because
     * onPrepareDialog launches the metadata task for pendingInfoItem.
     */
    private final static int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers it only when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local (in-process) broadcast manager, obtained in onCreate before onStart registers
     * receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True once cacheConnection has delivered the service; cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * True from the moment onStart issues the bind until onStop; with cacheServiceBound it stops a
     * second bind while the first is still pending and tells onStop that unbindService is needed.
     */
    private boolean cacheServiceBindRequested;
    /**
     * Holds the most recently started sync task only, so onStop cancels that one; each
     * startCacheSyncTask call replaces the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved with the instance state and reapplied after layout
     * in onPrepareDialog; every new load resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by the load callbacks just before
     * showDialog(TRACK_INFO_DIALOG) and are saved in the bundle, so the dialog can be rebuilt with
     * the same text after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; non-null means a load is in flight. It is saved as a
     * parcelable, and on restore it makes onCreate request the playlist with a zero max age.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoLoadTask;
    /**
     * URI of the last live stream whose info request failed with code -3 or -1;
     * isDifferentFromLastBad uses it to skip a second network request. Volatile so a write from
     * the listener is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist the manager service must load or expand;
     * restored from the bundle and consulted by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; cleared by the first consumer
     * so it fires at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

    // cached to handle screen rotation
    private boolean needRefresh;
    private boolean progressActive; // true if the progress indicator should start once the refresh action is ready
    /**
     * Cached in onCreateOptionsMenu only while needRefresh holds; null means the refresh action is
     * absent or the menu is not built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the info dialog is meant to be visible; OK and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet computed; onCreate fills it from ActivityHelper.getActivityIndex, and the
     * share fallbacks pass it when asking for the activity title.
     */
    int themeColor = -1;
    /**
     * Last non -1 foreground colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter; replaced by the manager broadcasts and by the service
     * connection when the service already holds the same playlist.
     */
    private Playlist playlist;
    private LoadTask cacheQueryTask;

    /**
     * -1 means no ringtone request is pending. Otherwise 1, 2 or 3 for ringtone, notification or
     * alarm; the same value doubles as the request code for the storage permission request.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that the pending ringtone request applies to, or -1.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private String statusText;
    /**
     * One toast is reused by setRepeatMode so that quick presses replace the visible text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private int lastSeekValue = -536870913;
    private int lastProgressValue = -536870913;

    // service-related variables
    private AudioService audioService; // reference to our service
    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop; playTrack rebinds when it
     * is false.
     */
    private boolean serviceConnected = false; // true when we are connected
    /**
     * True from the bind call until onStop; with serviceConnected it decides whether onStart binds
     * and whether onStop must unbind.
     */
    private boolean serviceBindStarted = false;
    /**
     * Null until cacheConnection delivers it and again after onStop; every use checks for null.
     */
    private AudioCacheService cacheService;

    // feature flags
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    /**
     * When true the share item stays on the action bar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareOnActionBar = false;

    // blinker related
    private boolean blinkVisible = false;

    // main thread handler
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display at creation, taken in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra, or -1; read only on a fresh
     * start so rotation does not replay it, and cleared by whichever consumer sees it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection for our connection to the media player service
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        // The binder is a WeakBinder whose reference may already be cleared, which is why
        // audioService is null-checked below. When the service has no playlist or an empty one,
        // this screen's list is handed over; when it already plays the same playlist, the
        // service's instance is adopted so the shown index and state match what is playing; a
        // different playlist is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((WeakBinder) binder).reference.get();
            serviceConnected = true;

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // no playlist or empty playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(p)) {
                    // Adopting the service's object makes this screen and the service share one
                    // Playlist, so later index changes on either side are seen by both.
                    playlist = p;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // update adapter with current track(s)
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // The first sync can only compare playing state once the service is known, so it
                // runs again now.
                startCacheSyncTask();
                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // the autoplay happens once. If the playlist is still loading, refreshAdapter
                // consumes them later instead.
                if (autoPlayTrack >= 0){
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }else if(autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Forces onPrepareOptionsMenu to recompute the visibility of "go to current track",
            // which depends on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    /**
     * Cache service binding: on connect it selects the shared cache file and preloads this
     * screen's own file, then gives the adapter the service and starts a sync. The LOADED
     * broadcast for either of those file names later triggers another sync in
     * AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast19614_cache.dat");
            // need to push this data to the audio service
            if (audioService != null && playlist != null) {
                // Reactivates the player only when it is already playing this same playlist.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // update adapter with cache service
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter may not exist yet while the playlist loads; refreshAdapter then passes
            // cacheService when it creates it.
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the adapter's reference so rows stop reading from a dead
            // service; the null argument is cast to pick the LoadTask overload.
            cacheServiceBound = false;
            cacheQueryTask = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((LoadTask) null);
            }
        }
    };

    /**
     * Runnable driven by a Blinker; each run flips the time label's visibility, and blinkVisible
     * changes only while the label exists.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position once a second and mirrors it on the seek bar and
     * time label. It reschedules itself on the seek bar only while the service reports playing, so
     * a pause or stop ends the loop until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the bar still receives -1 and the
                // label reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position); // update progression
                    setTimeText(FormatUtils.formatDurationMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // re-run in a second
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. Callers pass RequestCodes.next() as
     * requestNumber, so each request code differs and the platform does not hand back an earlier
     * PendingIntent that carries another track's extras; flags 0 asks for no update or cancel
     * behaviour.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestNumber) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        // build pending intent
        int flags = 0;
        PendingIntent pendingIntent =
            PendingIntent.getService(context, requestNumber, intent, flags);
        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2 (the same value
     * this screen assigns to audioService.playerType everywhere), the playlist id when a playlist
     * exists and the manager's action prefix. The title extra is added only when non-empty. A
     * second PendingIntent wrapping the manager's load intent for "Podcast19614_playlist.json"
     * travels as an extra; what fires it is up to the service.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // build intent to start playing this track
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context,
            AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast19614_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        }

        // load intent + file parameters
        Intent loadIntent = Podcast19614_PlaylistManager.createLoadIntent(context, "Podcast19614_playlist.json");
        // The load PendingIntent also takes a fresh request code so it never matches one made for
        // another call.
        PendingIntent loadPendingIntent =
            PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text: title, then a parenthesised part joined by ", " from whichever of
     * album, year and formatted date are present, then the URI, all wrapped in the listening_to
     * string. For title "T", album "A", year "Y" and no date the inner text is "T (A, Y) "
     * followed by the URI. With no title the inner text is just the URI, and with neither it is
     * empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String displayText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String t = audioItem.title; // start with title
                String album = audioItem.album;
                String year = audioItem.year;
                String date = audioItem.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasAlbum || hasYear || hasDate) {
                    t = t + " (";
                    if (hasAlbum) {
                        t = t + album;
                        // track album and track year
                        if (hasYear) {
                            t = t + ", " + year;
                        }
                        // add display date if present
                        if (hasDate) {
                            // The date string is parsed by DateParser and rendered in the device
                            // locale with abbreviated month and weekday names.
                            Date releaseDate = DateParser.parse(date);
                            t = t + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // no album name
                        if (hasYear) {
                            t = t + year;
                            // add display date if present
                            if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                t = t + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                t = t + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    t = t + ")";
                }
                // t is never empty here because the title was non-empty, so a space always
                // separates it from the URI.
                if (t.length() > 0) {
                    displayText += t + " ";
                }
                displayText += audioItem.uri;
            } else {
                String trackName = audioItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    displayText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to,displayText);
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access is known. The type and
     * track are stored first because a permission request answers later, in
     * onRequestPermissionsResult, with ringtoneType as its request code. When storage permission
     * is already granted, type 1, 2 or 3 maps to the ringtone, notification or alarm constant and
     * the pending pair is cleared at the end.
     */
    private void setRingtoneWithPermission( int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast19614.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);

                // app-defined int constant. The callback method gets the
                // result of the request.
            }
            // Without permission the method stops here; the pending pair stays set for the
            // permission callback.
            return;
        }
        // Storage permission already granted, set the ringtone
        switch (pendingPermissionType) {
            case 1:
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;


            case 2:
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared after acting so a later callback cannot reuse a stale track.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. On return the access is checked again; if granted and a
     * request is pending the flow continues into the storage step, otherwise the pending pair is
     * dropped. The case falls through so the superclass also sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // If already have permission to write settings, setup to set ringtone
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission( pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the current playlist to the service and starts at its
     * current index, or 0 with no playlist; pause and stop forward the service's own actions and
     * need a bound service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19614");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            case R.id.prev:
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local index moves and the rows are redrawn. With no playlist
                // a toast appears instead.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Same split as previous: service skip when this playlist is playing, else a
                // manual advance of the local index only.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // The switch is on the playlist's mode, so every press moves on to the next mode.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF){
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
                break;
        }

    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateEpisodeMenu; an id of -1 and unknown groups go to the superclass. Ringtone groups 1
     * to 3 first make sure the app may write system settings, then go through the storage
     * permission step, each step carrying the type and track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        Intent i;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Without write-settings access the system screen is opened first, and
                // onActivityResult resumes the flow with the same type and track.
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares plain text for the chosen episode through ACTION_SEND; a missing playlist
                // or item shows a toast and starts nothing.
                case 4: // share
                    i = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String subject = buildTrackLabel(audioItem);
                                // buildTrackLabel wraps its text in listening_to, so the
                                // activity-title fallback applies only if that string resolves to
                                // empty.
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; the actual load is started
                // by onPrepareDialog for GET_TRACK_INFO_DIALOG.
                case 6: // show track information
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            pendingInfoItem = selectedItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Allowed only for remote items that are not live streams. A bound cache service
                // downloads directly with the play PendingIntent; otherwise the DOWNLOAD intent
                // starts the service with AUTOPLAY set and the same PendingIntent as
                // AUTOPLAY_INTENT, so playback starts when the file arrives.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            String title = selectedItem.title;
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones for other tracks.
                            int requestCode = RequestCodes.next();

                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    // need to prepare the service
                                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                    // set pending intent for playback when download completes
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast19614");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with the same remote, non-live rule; AUTOPLAY false means no
                // playback afterwards.
                case 12: // download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false);
                            } else {
                                // need to prepare the service
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; when it is not bound the choice does
                // nothing.
                case 13: // cancel download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;

                // Group 15 (play, offered for local or cached items) and 14 (stream, offered for
                // remote items) both go through playTrack, which also resumes from any stored
                // progress.
                case 15: // play
                case 14:
                    playTrack(trackIndex);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19614");
                    break;

                // Pause acts only when the service is playing this playlist and the chosen row is
                // its current track; otherwise no intent is sent.
                case 16: // pause
                    i = null;
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    if (i != null) {
                        startService(i);
                    }
                    break;

                // Stop follows the same rule as pause: only the current track of the playing
                // playlist is affected.
                case 17: // stop
                    i = null;
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    if (i != null) {
                        startService(i);
                    }
                    break;

                // For the track now playing, the service seeks to 0 and the stored progress is
                // reset. For any other track only the stored progress is reset, so playTrack's
                // next SEEK_TO extra becomes 0. Rows are redrawn only when something changed.
                case 18: // rewind
                    boolean selectionUpdated = false;
                    if (audioService != null && playlist != null) {

                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            selectionUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            selectionUpdated = true;
                        }

                        if (selectionUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when bound, or starts the cache service with a
                // DELETE intent for the item's URI.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                // need to prepare the service
                                Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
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
     * Set-up order matters: the list and layout manager come first so refreshAdapter and
     * restoreScrollPosition have them; saved state is restored before the playlist decision
     * because startCacheSLM and the saved flags feed it.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Obtained before onStart so the receivers can register with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19614_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme colour is computed once per instance; -1 marks it unset.
        if (themeColor == -1) {
            // set activity theme color
            themeColor = ActivityHelper.getActivityIndex(this);
        }

        boolean startCacheSLM = false;

        // A bundle exists only when the activity is recreated, such as after rotation; the keys
        // match those written in onSaveInstanceState.
        if (icicle != null) { // if we have data saved from a previous instance
            // load saved state
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingInfoItem = icicle.getParcelable("GettingTrackInfo");
            // A load in flight at save time means the playlist request below asks for a max age of
            // 0.
            if (pendingInfoItem != null) {
                startCacheSLM = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            // show status text from previous instance
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // Reapplies the saved status text to the title view, which is looked up lazily.
                setStatusText(statusText);
            }
            // save refresh and progress icons
            progressActive = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // process passed intent
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay track, so recreating the activity does not start
        // the track again.
        if (intent != null && icicle == null) {
            // check if a specific track is requested
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // With no load running in the manager, an expandable playlist is loaded or built by the
        // manager service, and a fixed one is built here from resource arrays.
        if (!Podcast19614_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19614_track_types, R.array.Podcast19614_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Passes 0 as the max age when the info dialog is showing or an info load was
                // pending, otherwise DateUtils.DAY_IN_MILLIS (86,400,000 ms); the manager receives
                // it as MAX_AGE_MILLISECS.
                startPlaylistLoad(showingTrackInfo || startCacheSLM ? 0 :DateUtils.DAY_IN_MILLIS);
            } else {
                // Fixed playlist built from the four resource arrays with the same name, expand
                // mode, modes and detail class that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast19614/podcast_playlist_17";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                    R.array.Podcast19614_track_files,
                    R.array.Podcast19614_track_titles,
                    R.array.Podcast19614_track_descriptions,
                    R.array.Podcast19614_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19614_Episode";
                this.playlist = tracksBuilder.build();
                // Creates the adapter immediately because no broadcast will arrive for a fixed
                // playlist.
                refreshAdapter();
            }
        } else {
            // A load is already running: a fresh start recomputes whether the list is expandable,
            // while a restored instance keeps its saved flags; an expansion in progress gets its
            // spinner back.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19614_track_types, R.array.Podcast19614_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast19614_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // side volume buttons control music volume when app is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad container on creation; onDelayedAdLoad repeats the
        // same call.
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // determine initial orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Returns "podcast_event", the lower-cased type name plus a suffix.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo so a restore does not reopen
     * it. The progress dialog's cancel stops the running task and removes the dialog, so the next
     * showDialog creates a fresh one and runs onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task exists; removing the dialog makes the next
                        // request build it anew.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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
     * Keeps the share item only when shareOnActionBar is true, and the refresh item only when
     * needRefresh is true. If an expansion started before the menu existed, progressActive was
     * recorded and the spinner starts now that the item is available. The three-argument super
     * call is the base activity's own overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareOnActionBar) {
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

        // The refresh item is cached so showRefreshAction and hideRefreshAction can expand and
        // collapse its action view later.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh); // cache for later changes
            // check the saved state in case it was lost due to rotation
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null; // clear the old value
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info load so its callback cannot show a dialog for a destroyed activity, then
     * drops the item and the service reference before the superclass runs.
     */
    @Override
    public void onDestroy() {
        // cancel any running info load tasks
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Toolbar menu actions; handled stays true unless a case sets it false, and false passes the
     * item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean handled = true;

        switch (item.getItemId()) {
            // Saves the list position before the expansion replaces the adapter's playlist, so
            // refreshAdapter can scroll back to it.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19614");
            }
            break;

            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;

            // Share text falls back in three steps: the service's now-playing text plus the
            // current item's URI when the service is active; otherwise the label of this
            // playlist's current item; otherwise the activity title. The no_track placeholder is
            // treated as no text.
            case R.id.share:
                String subject = "";
                if (audioService != null && audioService.isActive()) {
                    String artistMessage = audioService.getNowPlayingText();
                    if (artistMessage != null && artistMessage.length() > 0 &&  !artistMessage.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, artistMessage);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildTrackLabel(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(i);
                break;
            // Opens the episode screen for the current track only when the service plays this
            // playlist and it has a current index; the playlist is published through the manager's
            // static holder for that screen. The break inside the block skips the toast below.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingPlaylist && currentIndex != -1) {
                        i = new Intent(this, Podcast19614_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", currentIndex);
                        Podcast19614_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(i);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Each repeat choice needs a playlist; without one the item goes to the superclass. A
            // null text means setRepeatMode shows no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            // Both shuffle items are left to the superclass.
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground; refreshAdapter restores
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog, each section (artist, album,
     * year, shoutcast, description) shows its heading, divider line and text only when its string
     * is non-empty, and hides all three otherwise. For the progress dialog it starts the load that
     * the dialog waits for.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title shows the track_has_no_title placeholder instead of an
                        // empty line.
                        String titleString = trackInfoTitle;
                        if (titleString == null || titleString.length() == 0) {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(titleString);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text has
                            // been laid out; scrolling earlier would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // Live streams go to RemoteTrackInfoTask unless their URI matches the last failed
                // one, in which case the dialog opens at once with empty stream info. Other items
                // use AssetMetadataTask for bundled assets and StreamMetadataTask for everything
                // else.
                final AudioItem selectedItem = pendingInfoItem;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(selectedItem.uri)) {
                            // show as in progress
                            pendingInfoItem = selectedItem;
                            RemoteTrackInfoTask.DownloadListener delegate =
                                new RemoteTrackInfoTask.DownloadListener() { // delegate implementation to handle result
                                    @Override
                                    public void onStreamInfo(StreamInfo info) {
                                        showTrackInfo(selectedItem, info);
                                    }

                                    // Only codes -3 and -1 record the URL, so a stream that failed
                                    // with them is not requested again until another URL fails.
                                    @Override
                                    public void onError(String url, int code) {
                                        // only these error codes keep the url
                                        if (code == -3 || code == -1) {
                                            lastBadHtml = url;
                                        }
                                    }
                                };
                            RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(delegate);
                            infoLoadTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{selectedItem.uri});
                        } else {
                            showTrackInfo(selectedItem, StreamInfo.empty());
                        }
                        break;
                    } else {
                        // show as in progress
                        pendingInfoItem = selectedItem;
                        TrackInfoListener delegate =
                            new TrackInfoListener() { // delegate implementation to handle result
                                @Override
                                public void onTrackInfo(TrackInfo stats) {
                                    // Closes the progress dialog and clears the in-flight markers
                                    // before filling the fields, so the saved state no longer
                                    // shows a pending load.
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    infoLoadTask = null;
                                    pendingInfoItem = null;
                                    trackInfoTitle = selectedItem.title;
                                    // A null result still opens the dialog, with artist, album and year blank.
                                    trackInfoArtist = stats != null ? stats.artist : "";
                                    trackInfoAlbum = stats != null ? stats.album : "";
                                    trackInfoYear = stats != null ? stats.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = selectedItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            };
                        // The asset path is the item URI, prefixed by the playlist folder when one
                        // is set; folder "f" and URI "a.mp3" open "f/a.mp3".
                        if (selectedItem.isAsset()) {
                            AssetMetadataTask trackInfoTask = new AssetMetadataTask(delegate);
                            infoLoadTask = trackInfoTask;
                            // retrieve track info off the ui thread
                            try {
                                String fileName = selectedItem.uri;
                                String filePath = playlist != null ? playlist.folder : null;
                                if (filePath != null && !"".equals(filePath)) {
                                    fileName = filePath + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast =
                                                Toast.makeText(Podcast19614.this, getString(R.string.error_could_not_get_track_info, selectedItem.title), Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask trackInfoTask = new StreamMetadataTask(delegate);
                            infoLoadTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else {
                    // No pending item, for example when the dialog is recreated after its item was
                    // cleared, so a toast is posted instead of a load.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(Podcast19614.this, R.string.error_could_not_get_audio_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * "Go to current track" is visible only while the service plays this playlist and that
     * playlist has a current index; supportInvalidateOptionsMenu calls rerun this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // enable go to playing playlist track if a playlist is playing
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingPlaylist && currentIndex != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by setRingtoneWithPermission; an empty
     * result array means the request was cancelled. The pending pair is cleared after every
     * result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Do the task you need to do.
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Do the task you need to do.
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Do the task you need to do.
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion and
     * SAVED a load with one day as the max age; other statuses change nothing.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus state = Podcast19614_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * Marks that a configuration change is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, including "LastBad7Html" in the same spelling. The
     * scroll offset is written only while the info dialog is showing, and onCreate defaults it to
     * 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        if (pendingInfoItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        icicle.putString("LastBad7Html", lastBadHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        // save progress bar status
        icicle.putBoolean("StartProgressWhenActionReady", progressActive);
        // save refresh action status
        icicle.putBoolean("NeedRefreshAction", needRefresh);
        // save if we are expanding the playlist
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // save status text
        icicle.putString("StatusText", statusText);
    }

    /**
     * called when the activity is started up
     */
    @Override
    public void onStart() {
        // Binds the player service with a START intent and both starts and binds the cache
        // service; starting it too keeps the cache service running after onStop unbinds, per the
        // platform's service lifecycle. The receivers are registered here and undone in onStop.
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The two flags keep a second bind from being issued while the first is still pending.
        if (!serviceConnected && !serviceBindStarted) {
            serviceBindStarted = true;
            Intent bindIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START",
                null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound from an earlier start: reselect the shared cache file and preload this
            // screen's file again.
            if (cacheServiceBound) { // if bind already completed and the cache service is valid
                if (cacheService != null) {
                    cacheService.switchFile("audio_cache.dat");
                    cacheService.preloadFile("Podcast19614_cache.dat");
                }
            }
        }
        // Cache broadcasts cover downloads, status changes, deletes, file loads, cancels and
        // errors; each action must match a branch in AudioCacheServiceReceiver to have an effect.
        if (cacheServiceReceiver == null) {
            final IntentFilter cacheFilter =
                new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the cache service receiver to receive local broadcasts
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }

        // Player broadcasts: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the player service receiver to receive local broadcasts
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver for the set ringtone service
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist-manager broadcasts carry the Podcast19614 prefix, so this receiver only hears
        // this screen's manager.
        if (playlistManagerReceiver == null) {
            final IntentFilter managerFilter =
                new IntentFilter("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the playlist manager service broadcast receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
    }

    /**
     * Tears down in the opposite direction of onStart: saves an expandable playlist unless a save
     * is already running, cancels the sync task, unbinds the player, detaches the adapter from the
     * cache and asks the cache to save before unbinding it, then unregisters every receiver and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save the playlist JSON to the cache folder
        if (playlistExpandable) {
            if (!Podcast19614_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was issued, even if the connection never arrived, and resets
        // both flags so the next onStart binds again.
        if (serviceConnected || serviceBindStarted) {
            unbindService(playlistConnection);
            serviceConnected = false;
            serviceBindStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((LoadTask) null);
        }
        // Called while cacheService still holds the bound instance, before it is set to null
        // below.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // release cached references
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A foreground of -1 means no colour was found, so the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int foreground, int background) {

        if (foreground != -1) {
            toolbarColor = foreground;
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
     * Stores the text for onSaveInstanceState and looks the title view up again when the cached
     * one was dropped in onStop or playTrack.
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

    /**
     * Looks the time view up lazily; if the layout has none, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Each call starts a new task; only the latest is kept in the field, so onStop cancels that
     * one.
     */
    private void startCacheSyncTask() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Reads cacheService once into a local; returns false with no service or a null or empty path,
     * otherwise whether the service's file path for that name exists on disk.
     */
    private boolean cachedFileExists(String path) {
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0
            && new File(service.getFilePath(path)).exists();
    }

    /**
     * Sets the local current index first, then takes the item from the adapter and needs both it
     * and the service. The service receives this playlist and a PLAY intent, with SEEK_TO set to
     * the stored progress when it is zero or more; a negative value means none. If the player is
     * not connected, the same intent is also used to bind it.
     */
    private void playTrack(int trackIndex) {
        // build intent to start playing this track
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter r = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(r != null) {
            audioItem = (AudioItem) r.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            // use audio playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int progress = cacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // reset cached references to old service
            titleView = null;
            // Rebinding here makes playlistConnection run again once the service is up, which
            // restarts the cache sync.
            if (!serviceConnected) {
                serviceBindStarted = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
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

    /**
     * Ignores every broadcast unless the service is playing this playlist. A state change redraws
     * the rows, a position change updates the seek bar and time label, and an error message
     * replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // return if not currently playing playlist
            if (!isPlayingPlaylist()) {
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
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(FormatUtils.formatDurationMillis(position));
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. needPlay is computed before the swap and reads as: a service
     * exists, and it either has no playlist or its playlist is the same as the current one; &&
     * binds tighter than ||, so a null service always gives false.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new playlist to the audio service if it has none or is playing this playlist
                boolean needPlay = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(Podcast19614.this.playlist)) {
                    needPlay = false;
                }

                // Newly loaded playlists take repeat OFF and the screen's shuffle mode, overriding
                // what the manager built.
                Playlist.RepeatMode repeatMode = RepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast19614_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast19614.this.playlist = playlist;
                    Podcast19614.this.playlist.repeatMode = repeatMode;
                    Podcast19614.this.playlist.shuffleMode = shuffleMode;

                    // Lets setCurrentPlaylist keep the service's current track when the new list
                    // holds the same playlist.
                    setCurrentPlaylist(Podcast19614.this.playlist);

                    refreshAdapter();
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (needPlay) {
                        audioService.setPlaylist(Podcast19614.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand playlist
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as for a load, but without a save here, because the expand intent
                // asked the manager to save after expanding; the spinner is then collapsed.
                boolean needPlay = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(Podcast19614.this.playlist)) {
                    needPlay = false;
                }

                Playlist.RepeatMode repeatMode = RepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast19614_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast19614.this.playlist = playlist;
                    Podcast19614.this.playlist.repeatMode = repeatMode;
                    Podcast19614.this.playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylist(Podcast19614.this.playlist);

                    // refresh the adapter with the new playlist
                    refreshAdapter();

                    if (needPlay) {
                        audioService.setPlaylist(Podcast19614.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.broadcast.ERROR".equals(action)) {
                // handle error
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // stop the animation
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
     * Reacts to cache broadcasts: status changes redraw rows, deletes of a URI in this playlist
     * show a toast, errors with text show a toast, and a finished load of either file this screen
     * selected reruns the sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // an update returned from the cache service, probably to update download status in adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                // we need to see if the current selection was deleted
                String item = intent
                    .getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(item);
                        if (index != -1) {
                            Toast.makeText(Podcast19614.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String item = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(item);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                // we need to notify the playlist adapter cache service loaded successfully
                String item = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two file names chosen in onStart and cacheConnection trigger a sync;
                // loads of other files are ignored.
                if (item != null && (item.equals("audio_cache.dat") ||
                    item.equals("Podcast19614_cache.dat"))) {
                    startCacheSyncTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast19614.this, errorMessage, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
    }

    /**
     * Repeat mode applied to newly loaded playlists.
     */
    static Playlist.RepeatMode RepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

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
     * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE"
     * in the named preferences file; commit writes synchronously. A toast appears only for
     * non-empty text, which the repeat indicator passes and the menu does not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // save to pref file
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatText != null && repeatText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(repeatText);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonClick,
                                      DialogInterface.OnCancelListener cancelClick) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClick)
            .setNegativeButton(android.R.string.cancel, buttonClick)
            .setOnCancelListener(cancelClick)
            .create().show();
    }

    /**
     * False for a null URL or one equal to the last failed URL; with lastBadHtml null, any
     * non-null URL counts as different.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }


    /**
     * True only when a service, a playlist and a matching service playlist all exist; many actions
     * use it to choose between driving the service and moving the local index.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the check reports
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Podcast19614.this);
        } else {
            return true;
        }
    }

    /**
     * Asks the manager to load "Podcast19614_playlist.json" with the given max age in
     * milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.action.LOAD", null, this, Podcast19614_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19614_playlist.json");
        loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * First step of the ringtone flow when write-settings access is missing. OK opens the system
     * settings screen for this package with request code 50, which onActivityResult handles;
     * cancel or dismiss clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * May be called from a task listener, so the dialog work is posted to the main handler; the
     * in-flight markers are cleared at once. Without usable stream info the dialog shows only the
     * item title. Otherwise the stream's song title follows after a blank line, and a five-line
     * block lists online status, current and unique listeners, peak and maximum listeners and
     * bitrate; the artist, album and year sections stay hidden.
     */
    private void showTrackInfo(final AudioItem selectedItem, final StreamInfo result) {
        infoLoadTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // cancel progress dialog
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // show stream details
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");
                        trackInfoTitle = selectedItem.title;
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += lineEnding + lineEnding + result.getSongTitle();
                        }
                        String onlineStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast =
                            onlineStatus + lineEnding +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnding +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnding +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnding +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Sets a new playlist for the audio service, keeping the current track if the service
     * is playing a playlist that shares it.
     *
     * @param newPlaylist The new playlist to set.
     */
    void setCurrentPlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service. If the service already holds a playlist that
        // differs from the field and is not the same playlist as the new one, nothing changes.
        // Otherwise the service's current track is located in the new list: the same index is kept
        // when the item there still matches, else it is searched by item and then by URI. For
        // example, with track 3 playing and one new episode inserted at the top, index 3 no longer
        // matches and the search finds it at 4.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        // not in same playlist, don't change playlists
                        return;
                    }

                    // take current track and play that from new playlist, if present
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // set state to match current state of audio player
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts the manager's EXPAND action and shows the spinner. An empty playlist with this
     * screen's name and settings is published through the manager's static holder first; the
     * resource array ids and the file name go in the intent, with SAVE_AFTER_EXPANDING set. The
     * result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    void expandPlaylist() {
        // start the service to expand the playlist
        Context context = getApplicationContext();
        Intent expandIntent = new Intent("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.action.EXPAND", null, context, Podcast19614_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Podcast19614/podcast_playlist_17";
        pb.expandMode = Playlist.ExpandMode.MANUAL;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19614_Episode";
        Podcast19614_PlaylistManager.setCurrentPlaylist(pb.build());
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19614_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19614_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19614_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19614_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19614_playlist.json");

        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressActive
     * records the request, and onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void showRefreshAction() {
        // save the progress state
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears the recorded request either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // save new progress state
        progressActive = false;
    }

    /**
     * Creates the adapter on first use, passing the current cacheService, which may still be null;
     * later calls swap in the playlist and the cache service. The saved list position is then
     * restored, and a pending autoplay runs only when the service is stopped, or paused on another
     * playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, this.playlist
                    , cacheService
                    , R.layout.podcast_list_row_podcast19614));
        } else {
            PlaylistAdapter p = (PlaylistAdapter) recyclerView.getAdapter();
            if (p != null) {
                p.setPlaylist(this.playlist); // reset the playlist for the adapter

                if (cacheService != null) {
                    p.setCacheService(cacheService); // need to get recent cache state
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) { // may be null at app startup
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean forceAutoPlay = false;
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    forceAutoPlay = true;
                }
                // only autoplay when nothing from this playlist is playing
                if (forceAutoPlay) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is cleared even when autoplay was skipped, so it never plays
                // later by surprise.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean forceAutoPlay = false;
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    forceAutoPlay = true;
                }
                // only autoplay when nothing from this playlist is playing
                if (forceAutoPlay) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise the service connection
            // consumes it later.
            autoPlayPending = false;
        }

    }

    /**
     * Restores the saved position of the list.
     */
    private void restoreScrollPosition() {
        // Reads the per-activity preferences written by saveScrollPosition; position 0 when
        // nothing was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the current position of the list, so we can restore it on screen rotation.
     */
    private void saveScrollPosition() {
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
        // visible, which is stored as 0. The playback state name and current index are also
        // recorded when a playlist exists.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Brings the cache service's per-URI entries in line with the files on disk and the player's
     * state, off the main thread. It returns whether any entry changed, and onPostExecute redraws
     * the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * For each playlist item with a cache entry: a pinned entry whose file is missing, or with
         * no cache access, is unpinned; an unpinned DOWNLOADED entry is pinned when its file
         * exists and reset to NONE otherwise. With a service, queued downloads are started when
         * allowed and PLAYING or STREAMING marks on other tracks become STOPPED, while the current
         * track takes STREAMING, PLAYING or PAUSED from the service. The loop checks isCancelled
         * on each item so a cancel from onStop ends it early.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast19614.this.playlist;
            final AudioCacheService cacheService = Podcast19614.this.cacheService;
            final AudioService audioService = Podcast19614.this.audioService;
            boolean playlistChanged = false;
            if (playlist != null && cacheService != null) {
                boolean networkAccess = NetworkPolicy.isCacheAvailable();
                boolean queueAccess = NetworkPolicy.isDownloadAllowed();
                boolean currentTrack = false;
                if (audioService != null) {
                    // make sure that all tracks are synced with the cache service items
                    currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // currentTrack also guards the use of isCurrent below, so the placeholder item
                    // only feeds the isSameAs call.
                    AudioItem currentItem = currentTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean permissionOK = networkAccess && cachedFileExists(cacheItem.fileName);
                                    if (!permissionOK) {
                                        cacheService.setPinned(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if the file exists
                                    boolean valid = networkAccess && cachedFileExists(cacheItem.fileName);
                                    if (valid) {
                                        // tell the cache service it is valid
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queueAccess && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Only remote, non-live items are downloaded; a queued local
                                    // or live entry stays queued.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // start the queued download
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState ==
                                    CacheItem.CacheState.STREAMING) {
                                    if (!currentTrack || !isCurrent) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // Runs for the current item whether or not it has a cache entry, so a
                            // freshly streamed URL gets its status too.
                            if (currentTrack && isCurrent) { // match current track to audio service
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) { // stream
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else { // cache
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // make sure that all tracks are synced with the cache service items
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean permissionOK = networkAccess && cachedFileExists(cacheItem.fileName);

                                    if (!permissionOK) {
                                        cacheService.setPinned(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if the file exists
                                    boolean valid = networkAccess && cachedFileExists(cacheItem.fileName);
                                    if (valid) {
                                        // tell the cache service it is valid
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;

                                }
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or an unchanged result leaves the list as it is.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter p = recyclerView.getAdapter();
                if (p != null) {
                    p.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Publishes the field through the manager's static holder, then starts the SAVE action whose
     * intent carries only the file name; the manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // save the playlist JSON to the cache folder
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19614.PlaylistManager.action.SAVE", null, this, Podcast19614_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19614_playlist.json");
        Podcast19614_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as NO_POSITION from a stale row, are ignored. Opens the episode
     * screen with CLEAR_TOP after publishing the playlist through the manager, and routes the
     * launch through the interstitial helper.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast19614_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast19614_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(Podcast19614.this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the episode menu: each group id matches a case in onContextItemSelected and each item
     * id is the row position. With the cache service unbound only share can appear. Remote items
     * not yet cached get download, stream and control entries based on the cache and service
     * state; local or cached items get play, control and delete entries based on the playlist's
     * recorded state.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int position) {
        // show context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                    && !cacheService.isCached(audioItem.uri)) {
                    // check for ability to download
                    if (cacheEnabled) {
                        CacheItem.CacheState state = cacheService.getStatus(audioItem.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; "download and play" is also hidden while it streams.
                        boolean canDownload = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = cacheService.getStatus(audioItem.uri);
                    if (streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean playingPlaylist = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()); // see if we are playing THIS playlist
                    boolean playingTrack = playingPlaylist && playlist.isCurrent(position);
                    if (playingTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind are offered only for the current track while it plays or is
                    // paused, rewind needing a position above 0; other rows get rewind only when
                    // saved progress exists.
                    if (playingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingPlaylist = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()); // see if we are playing THIS playlist
                    boolean playingTrack = playingPlaylist && playlist.isCurrent(position);
                    AudioService.PlaybackState playbackState = playlist.state;

                    // Play is hidden only when this row is the current track and the playlist
                    // state is Playing.
                    if (!playingTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (playingTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // show delete if the track has been downloaded
                    if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }

            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19614_activity_title);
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

    /**
     * Asks the shared navigation helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reports true when no TelephonyManager is available and false only for PHONE_TYPE_NONE;
     * setAsRingtone uses it to refuse call ringtones on devices without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((t == null) || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or missing storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is a call ringtone. Each failure shows its own toast; on success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Podcast19614.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast19614.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // hand the track to the ringtone service
                        Intent ringtoneIntent = new Intent(Podcast19614.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);

                    }
                } else {
                    Toast.makeText(Podcast19614.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Podcast19614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast19614.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts and throws
     * IllegalArgumentException for any other value; the callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

}
