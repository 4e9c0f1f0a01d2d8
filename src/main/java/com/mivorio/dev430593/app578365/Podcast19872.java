/*
 * Runs a podcast episode list screen: it builds or loads a playlist, binds to an audio playback
 * service and an audio cache service, and offers per-episode play, stream, download, rewind,
 * delete, share and ringtone actions. onCreate either builds the playlist from four array
 * resources or asks the playlist manager service to load it, and PlaylistManagerReceiver installs
 * the result and refreshList hands it to the PlaylistAdapter. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them so each
 * start/stop pair stays balanced. The service connection callbacks share the playlist with the
 * audio service and launch PlaylistCacheTask, which reconciles each item's cache state on a
 * background thread. Ringtone requests cross several dialogs and system screens, so the chosen
 * action and track travel in pendingRequestCode and pendingTrackIndex until a final result clears
 * them.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the transport-button click listener, the episode click listener and the episode
 * context-menu builder for PlaylistAdapter, which is why refreshList passes `this` three times
 * when it creates the adapter.
 */
public class Podcast19872 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {

    /**
     * Stored as the playlist's detailActivityClassName by both onCreate and reloadPlaylist; it
     * names the same class that onEpisodeClick and the goto-current-track option open directly.
     */
    private static final String EPISODE_ACTIVITY = "com.mivorio.dev430593.app578365.Podcast19872_Episode";

    /**
     * Request code for the system write-settings screen, handled in onActivityResult; it is kept
     * apart from the permission request codes 1 to 3, which arrive in onRequestPermissionsResult
     * instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each menu entry is added with one of these group ids and with the track index as its item
     * id, so onContextItemSelected switches on getGroupId and reads the track back from getItemId.
     */
    private static final int MENU_GROUP_NOTIFICATION_TONE = 2;
    private static final int MENU_GROUP_ALARM_TONE = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Handled in onContextItemSelected by storing the item in pendingItem and showing dialog 3,
     * whose onPrepareDialog starts the metadata fetch.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Static and read only in onCreateEpisodeMenu; while it is false the download and
     * download-and-play entries are left out of the menu, but the stream, pause, stop and rewind
     * entries are still offered.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the "material" key.
     */
    private static MivorioActivity.NavigationChecker parentHelper = new MivorioActivity.NavigationChecker();

    /**
     * Taken from the WeakBinder in audioConnection and cleared in onDestroy; it can be null before
     * the bind completes, so most callers test it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound turns true only when cacheConnection connects, while cacheStarted turns true as
     * soon as onStart issues the bind, so together they stop a second bind while the first is in
     * flight; onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * startCacheTask overwrites this with each new task, and onStop cancels the one it currently
     * holds.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2, filled by onPrepareDialog and read by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog; it is saved and restored across recreation, reset to
     * 0 by showTrackInfo for a new track and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    // Track info to be shown
    String trackTitle;
    String trackAlbum;
    /**
     * trackArtist, trackAlbum and trackYear are set to empty strings by showTrackInfo, so their
     * dialog sections stay hidden unless a saved state brings back non-empty values.
     */
    String trackArtist;
    String trackYear;
    /**
     * Multi-line listener and bitrate status built by showTrackInfo from StreamInfo; an empty
     * string hides that section of the dialog.
     */
    String trackShoutcast;
    String trackDescription;
    // Pending item if metadata is being retrieved
    AudioItem pendingItem;
    // Current task to retrieve the audio metadata
    TrackInfoTask currentLoadTask;
    /**
     * Compared against an item's uri by isNewBadHtml and saved under "LastBad7Html"; a live stream
     * whose uri equals it gets empty metadata straight away instead of a remote fetch. Being
     * volatile, a write made on any thread is visible to the main-thread readers.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the track resources need expanding; then the
     * playlist comes from the manager service, onStop saves it and onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is requested, onServiceConnected or refreshList starts track
     * 0 and clears it; onCreate sets it false.
     */
    private boolean autoStartPending;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating records that a refresh started while the refresh menu item did not exist
     * yet, so onCreateOptionsMenu replays updateRefreshAction once it does.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be showing; the OK button and cancel clear it, and
     * it is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; onServiceConnected may swap it for the service's own
     * instance so the two share one object and its current index.
     */
    private Playlist playlist;
    private LoadTask playlistLoadTask;

    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Looked up lazily by setStatusText and setTimeText; playTrack and onStop null titleView so
     * the next call looks the view up again.
     */
    private TextView titleView;
    private int toolbarColor;
    /**
     * Saved as "StatusText" and replayed through setStatusText in onCreate after recreation.
     */
    private String statusText;

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityHelper and the share fallbacks use
     * it for the activity title.
     */
    int appIconId = -1;

    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry one
     * ringtone request across the settings screen and permission dialogs; -1 means nothing
     * pending, and every final path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType downloadMode = PlayerType.STREAM;
    /**
     * Created on first use by setRepeatMode and then reused, so quick repeated taps replace the
     * shown text rather than queueing several toasts.
     */
    private Toast toast = null;

    private int unsetFlagA = 0xDFFFFFFF;
    private int unsetFlagB = 0xDFFFFFFF;

    /**
     * serviceBound is set when audioConnection connects; serviceStarting is set before bindService
     * so onStart and playTrack do not bind twice, and onStop unbinds if either flag is up.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These three flags gate the ringtone, notification tone and alarm tone actions in
     * onContextItemSelected; while a flag is false the action is accepted but does nothing.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * shareEnabled gates both the share context entry and its handler; shareMenuVisible decides
     * whether the toolbar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped by blinkTask on each run; starting false means the first run hides timeView.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Read from the "AutoPlayTrack" extra on a fresh start only; whichever of onServiceConnected
     * or refreshList first runs with both a playlist and a service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1; // Default is do not auto play a track

    /**
     * Connects the activity to AudioService, then reconciles the two playlists, starts the cache
     * scan and handles any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a weak reference, so get() can yield null if the service object is
            // gone; the null test below covers that.
            audioService = (AudioService) ((WeakBinder) binder).reference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist that is the same one, the
                // activity adopts the service's instance; if it holds a different non-empty
                // playlist, that playback is left untouched.
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        // Service playlist is compatible with this one, so use the service's copy
                        playlist = existingPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                else {
                    // No playlist, initialize the service with the existing playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs after the playlist has been reconciled so the background scan sees the
                // shared instance and the service's current item.
                startCacheTask();

                // An explicit track wins over autoStartPending, and both are cleared so
                // refreshList does not start playback again; launched with AutoPlayTrack 4,
                // playTrack(4) runs and autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
            // goto-current-track visibility now that a service exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy, which
            // playTrack relies on when it rebinds.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService, selects its cache files and lets the adapter and background
     * scan use it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
            cacheBound = true;

            // Selects the shared cache file and then preloads this screen's own file; onStart
            // repeats the same pair when the service is already bound, and a LOADED broadcast
            // naming either file triggers a new cache scan.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19872_cache.dat");

            // Reactivates the audio service only when it is playing this same playlist.
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter may not exist yet if the playlist has not loaded; refreshList passes the
            // cache service when it creates it later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Dropping the cache service also drops the load task reference and detaches the
            // adapter from the cache.
            playlistLoadTask = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((LoadTask) null);
            }
        }
    };

    /**
     * Alternates timeView between visible and invisible on each run: with blinkOn false the view
     * is hidden and blinkOn becomes true, and the next run shows it again.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, and reschedules itself every
     * 1000 ms only while the service reports playing, so it stops on its own once playback pauses
     * or ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 from the service is shown as "0:00" instead of being formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(FormatUtils.formatDurationMillis(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent with the caller's request code; callers
     * pass RequestCodes.next(), so intents that differ only in extras still get separate
     * PendingIntents instead of one replacing another.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
            String song, int id) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, song);
        PendingIntent playIntent = PendingIntent.getService(
                context, id, intent, 0);
        return playIntent;
    }

    /**
     * Builds an AudioService PLAY intent for one track of this playlist, carrying the player type,
     * the playlist id when a playlist is given, the playlist manager's action prefix, an optional
     * title and a PendingIntent for reloading the playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
            String song) {
        // Send intent to play the specified track in the specified playlist
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context,
                AudioService.class);

        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }

        String prefix = Podcast19872_PlaylistManager.getActionPrefix();

        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                prefix);

        // The title extra is left out for null or empty strings.
        if (song != null && !song.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", song);
        }

        // The load intent for the same JSON file is wrapped in its own service PendingIntent with
        // a fresh request code and travels as an extra inside the play intent.
        Intent loadIntent = Podcast19872_PlaylistManager.createLoadIntent(context,
                "Podcast19872_playlist.json");

        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context, RequestCodes.next(),
                        loadIntent, 0));

        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri" and wraps it in the listening_to
     * string; parts that are null or empty are skipped along with their commas, and without a
     * title only the uri is used.
     */
    private String describeTrack(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                // Worked example: title "Intro", artist "Host", album "Season 1" and no date give
                // "Intro (Host, Season 1) " followed by the uri; with only a date the result is
                // "Intro (formatted date) " followed by the uri.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and then formatted for the
                            // device locale with abbreviated month and weekday names.
                            Date d = DateParser.parse(date);
                            title += ", "
                                    + DateUtils.formatDateTime(
                                    this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                title += ", "
                                        + DateUtils.formatDateTime(
                                        this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                title += DateUtils
                                        .formatDateTime(
                                                this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    message = title + " ";
                }

                message = message + item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Ends in setRingtone when the storage permission is already held; otherwise it asks for it,
     * first through an explanation dialog when the platform advises one, and the answer arrives in
     * onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermission(int requestCode, int index) {

        // Stored first so the dialog callbacks and onRequestPermissionsResult can recover which
        // tone type and track were requested.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // Uses the stored pendingRequestCode, which equals the
                                        // requestCode argument set above unless another request
                                        // overwrote it while the dialog was open.
                                        ActivityCompat.requestPermissions(Podcast19872.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else {

                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);

            }

        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm types; any other code only
            // clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; PlaylistManagerReceiver handles the LOADED broadcast and, on NOT_LOADED, falls
     * back to reloadPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.action.LOAD", null,
                this, Podcast19872_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19872_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, so a later cancel of the progress dialog finds no task, and
     * then on the main thread dismisses dialog 3, fills the track fields and shows dialog 2, whose
     * onPrepareDialog copies them into the views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentLoadTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    // StreamInfo.empty() is compared by identity. It marks "no stream metadata",
                    // and then only the item's own title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // With a stream song title, the dialog title becomes the item title, a
                            // blank line, then the song title.
                            trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // The status text is five lines joined by the line separator: online or
                        // offline (by a non-zero status), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        String status = getString(
                                info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSep;

                        status += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)
                                + lineSep;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                        trackShoutcast = status;
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Cleared on every call so values from an earlier track never show for this
                    // one.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new track starts with its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the repeat mode to the service and to the playlist, stores its enum name under
     * "REPEAT_MODE" with a synchronous commit, and shows the message only when one is given, so
     * the options menu, which passes null, stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The same click listener handles OK and Cancel and tells them apart by the button id; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns false for a missing cache service or a null or empty name; otherwise the cache
     * service resolves the name to a path and the file's presence decides. It is called from the
     * background cache scan and reads audioCacheService into a local once per call.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * With lastBadHtml still null, any non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request, explains the need for write-settings access and, on OK, opens the system
     * screen for this package; the pending values stay set so onActivityResult can continue into
     * requestStoragePermission.
     */
    private void requestSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {

                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands an updated playlist to the service while keeping its current track; if the service
     * plays a different playlist that matches neither this one nor the update, the service is left
     * alone.
     */
    private void attachPlaylistToService(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.ensureInitialized();
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // Worked example: the service is on index 3 and a refresh inserts one new
                    // episode at the top, so the updated item at 3 differs; indexOf finds the
                    // playing item at 4, with a uri search as fallback, and index 4 becomes
                    // current.
                    int currentPlayingIndex = existingPlaylist.getCurrentIndex();
                    if (currentPlayingIndex == -1 ||
                            !AudioItem.areSame(updatedPlaylist.getItem(currentPlayingIndex),
                                    audioService.getCurrentItem())) {
                        // Find the current track in the new playlist, by item first and then by URI
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentPlayingIndex = updatedPlaylist.indexOf(currentTrack);
                            if (currentPlayingIndex == -1) {
                                currentPlayingIndex = updatedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            currentPlayingIndex = -1;
                        }
                    }
                    // A track that is no longer in the updated playlist gives -1, which fails
                    // isValidIndex, so the updated playlist keeps its own current index.
                    if (updatedPlaylist.isValidIndex(currentPlayingIndex)) {
                        updatedPlaylist.setCurrentIndex(currentPlayingIndex);
                    }
                }
                // The service's playback state is copied so the list shows the right play or pause
                // state for the new instance.
                updatedPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 2;
        }
    }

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
     * Marks the track current, gives the service this playlist and sends it a play intent, adding
     * SEEK_TO from the cache's saved progress so playback resumes where it stopped. Nothing is
     * sent while the adapter is missing or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int trackSeekPosition = audioCacheService.getProgress(item.uri);
                // Negative progress leaves out the seek extra; a rewound track has progress 0 and
                // so still sends SEEK_TO 0.
                if (trackSeekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", trackSeekPosition);
                }
            }
            startService(intent);
            titleView = null;
            // Rebinds when the connection flag is down, for example after onServiceDisconnected
            // left audioService set.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone only, that the device has telephony; then
     * hands the item, its folder and the tone type to SetRingtoneService. Each failed check shows
     * a toast instead.
     */
    private void setRingtone(int position, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    // On a device without a phone radio only TYPE_RINGTONE is refused;
                    // notification and alarm tones still go through.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts and throws
     * IllegalArgumentException for any other value; the callers only pass those three constants.
     */
    private String ringtoneTypeName(int type) {
        int id = R.string.ringtone;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Lower-cases the literal, giving "podcast_event".
     */
    private static String getEventName() {

        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays and save it
     * afterwards, after registering a fresh playlist shell with the same name, MANUAL expand mode,
     * repeat OFF and EPISODE_ACTIVITY as onCreate uses; it then starts the refresh animation,
     * which PLAYLIST_EXPANDED or ERROR_EXPANDING later hides.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Podcast19872_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast19872/podcast_playlist_38";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = EPISODE_ACTIVITY;
        Podcast19872_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19872_track_files);

        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19872_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19872_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19872_track_types);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19872_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter on first call, passing the cache service even if it is still null, and
     * afterwards swaps in the current playlist; it then restores the saved scroll position and
     * handles pending auto-play.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast19872));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Plays only when the service is stopped, or paused on another playlist, so a track
            // already playing or paused from this playlist is not restarted; autoPlayTrack is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (!autoStartPending)
                    return;
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            }
            autoStartPending = false;
        }
    }

    /**
     * Yields SEQUENTIAL, which onCreate, reloadPlaylist and PlaylistManagerReceiver apply to the
     * playlist.
     */
    private Playlist.ShuffleMode currentShuffleMode() {

        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the "listIndex" that saveListState wrote, or to 0 when nothing was saved yet.
     */
    private void restoreScrollPosition() {

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int position = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Saves the first fully visible row, the playback state and the current track index; -1 (no
     * row fully visible, such as an empty list) is stored as 0 so restoreScrollPosition gets a
     * valid position.
     */
    private void saveListState() {

        if (layoutManager == null)
            return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }

        return true;
    }

    /**
     * Builds a new task each time because an AsyncTask instance can be executed only once.
     */
    private void startCacheTask() {
        cacheTask = new PlaylistCacheTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action to show progress, or, while the menu item does not exist yet,
     * sets refreshAnimating so onCreateOptionsMenu replays this.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Puts this playlist in the manager's shared slot and then asks the manager to save it to the
     * playlist JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.action.SAVE", null,
                this, Podcast19872_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19872_playlist.json");
        Podcast19872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions are ignored; otherwise the playlist goes to the manager's shared slot and
     * the episode screen opens through an interstitial ad, with CLEAR_TOP so an existing episode
     * screen in the task is reused and the ones above it are closed.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0)
            return;

        Intent episodeIntent = new Intent(this, Podcast19872_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);

        Podcast19872_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.showInterstitial(this, new IntentLauncher(this, episodeIntent));
    }

    /**
     * Builds the episode menu from cache and playback state: remote items not yet cached get
     * download, cancel and stream choices, local or cached items get play and delete, and both
     * branches add pause, stop and rewind when they apply. Without a cache service only the share
     * entry appears.
     */
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {

                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isCached(item.uri)) {

                    if (downloadEnabled) {
                        CacheItem.CacheState status;
                        // Download is offered only when the state is none of QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; download-and-play is also withheld while the item
                        // is STREAMING.
                        boolean queuable = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (queuable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    boolean streamable = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;

                    if (streamable) {
                        menu.add(MENU_GROUP_STREAM, index, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // Current means the service plays this same playlist and this index is its
                    // current track; pause, stop and rewind for the live position depend on it.
                    boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);

                    if (current && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    // This branch reads the playlist's state field instead of asking the service:
                    // play is offered unless this track is current and Playing, pause for Playing
                    // or Preparing, and stop unless Stopped.
                    AudioService.PlaybackState state = playlist.state;
                    if (!current || state != AudioService.PlaybackState.Playing) {

                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }

                    if (current) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Added for any valid index while sharing is on, whether or not a cache service
            // exists.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19872_activity_title);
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
     * Reads the parent class names from the activity_000_classes array resource.
     */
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, it
     * continues into the storage permission step with the stored code and track, otherwise the
     * pending request is dropped. Every result is still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {

                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode,
                                pendingTrackIndex);
                    }
                }
                else {

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current track index (0 without a playlist) to the service; prev and next move
     * the service only when it plays this playlist and otherwise just move the playlist's cursor
     * and redraw; the repeat indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // Records a Play event for this screen.
                    Analytics.trackEvent("Podcast", "Play", "Podcast19872");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {

                // When another playlist owns playback, only this playlist's cursor moves and the
                // list redraws; playback is not touched.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {

                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                else {

                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (id == R.id.indicator_shuffle) {

                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {

                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }

            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the mode
                // is taken as OFF, so the next one set is ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }

            }
        }

    }

    /**
     * The item id carries the track index and the group id the action; every recognised group
     * returns true even when its checks skip the action, so super only sees unknown groups or an
     * index of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Live streams and items that are not remote are skipped; the others get a fresh
                // play PendingIntent that the cache fires when the download is done.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                            int id = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, index,
                                    audioItem.title, id);

                            if (playIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes as a DOWNLOAD intent with AUTOPLAY and the
                                // PendingIntent attached, which also starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true,
                                            playIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT",
                                            playIntent);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast19872");
                            }
                            else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                // Same routing as download-and-play, but with AUTOPLAY false and no play intent.
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                }
                // Play and stream share one path; playTrack decides nothing about caching and just
                // asks the service to play the index.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19872");
                    handled = true;
                    break;
                }
                // The menu was built earlier, so the index is checked again in case another track
                // has become current since then.
                case MENU_GROUP_PAUSE: {
                    // Check that the index still corresponds to the playing track

                    boolean current = false;
                    if (audioService != null && playlist != null) {

                        current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    }

                    if (current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_STOP: {
                    // Check that the index still corresponds to the playing track

                    boolean current = false;
                    if (audioService != null && playlist != null) {

                        current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    }

                    if (current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                // For the current track the service seeks to 0 and the saved progress resets; for
                // another track only the saved progress resets, so its next playTrack sends
                // SEEK_TO 0. A track saved at 120000 ms thus restarts from the beginning.
                case MENU_GROUP_REWIND: {
                    if (audioService != null && playlist != null) {

                        boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (current) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            handled = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);

                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                // Deletes through the bound cache service, or with a DELETE intent when it is not
                // bound.
                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                // When settings cannot be written, the write-settings step comes first and
                // onActivityResult continues into the storage step; code 1 travels through both to
                // select TYPE_RINGTONE.
                case MENU_GROUP_RINGTONE: {
                    if (ringtonePermitted) {

                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        }
                        else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_NOTIFICATION_TONE: {
                    if (notificationPermitted) {

                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_ALARM_TONE: {
                    if (alarmPermitted) {

                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {

                        Intent shareIntent = null;

                        // share selected track
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {

                                // describeTrack's result is used as the share text; the length
                                // test falls back to the activity title.
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActivityHelper.getActivityTitle(this, appIconId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the matching metadata task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }

            if (handled) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and status state, reads the auto-play request on a fresh
     * start, and then either builds the playlist locally or leaves it to the manager service; the
     * manager's result arrives through the receiver that onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19872_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconId == -1) {
            appIconId = ActivityHelper.getActivityIndex(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // Track info is being restored if the dialog was open or a metadata fetch was pending
            // when the state was saved.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent autoPlaying = getIntent();
        // Only a fresh start reads the auto-play extra, so recreation after rotation does not play
        // the track again.
        if (autoPlaying != null && savedInstanceState == null) {
            autoPlayTrack = autoPlaying.getIntExtra("AutoPlayTrack", -1);
            autoPlaying.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // While the manager is neither loading nor expanding, this decides how the playlist is
        // made: expandable track sets are loaded from the saved file, others are built here from
        // the four track arrays.
        if (!Podcast19872_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast19872_track_types,
                    R.array.Podcast19872_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved file is accepted if it is up to 86,400,000 ms (24 hours) old, but a
                // max age of 0 is passed while the track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast19872/podcast_playlist_38";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast19872_track_files,
                        R.array.Podcast19872_track_titles,
                        R.array.Podcast19872_track_descriptions,
                        R.array.Podcast19872_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = EPISODE_ACTIVITY;
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else {

            // When the manager is already busy, a fresh start recomputes expandability, setting
            // refreshNeeded and playlistExpandable together, and an expansion in progress restarts
            // the refresh animation.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19872_track_types,
                        R.array.Podcast19872_track_files);
            }

            if (Podcast19872_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: id 2 is the track info view and id 3 the metadata progress spinner; each is
     * created once here and refilled by onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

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
                        }).create();

                break;
            }
            case 3: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running metadata task and removes the dialog, so the next
                // showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentLoadTask != null) {
                            currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Keeps or removes the share item by shareMenuVisible, keeps the refresh item only when
     * refreshNeeded, and replays a refresh animation that started before the item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Show the options menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a metadata fetch in progress and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (currentLoadTask != null) {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; handled stays true for recognised items, so super is consulted
     * only for unknown items, the shuffle items and repeat items chosen without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        boolean handled = true;
        switch (item.getItemId()) {

            // The episode screen opens only when the service plays this playlist and it has a
            // current index; otherwise a no-current-track toast appears.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (current && index != -1) {
                        intent = new Intent(this, Podcast19872_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast19872_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (intent == null)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            // The scroll position is saved before the playlist is rebuilt so restoreScrollPosition
            // can return to it afterwards.
            case R.id.refresh: {

                saveListState();
                reloadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19872");
                break;
            }

            // Prefers the service's now-playing text, unless it is the no_track placeholder, plus
            // the current item's uri while the service is active; otherwise it describes this
            // playlist's current track, and as a last resort uses the activity title.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String stationName = audioService.getNowPlayingText();
                    if (stationName != null && stationName.length() > 0
                            && !stationName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, stationName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the current track
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityHelper.getActivityTitle(this, appIconId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track on every pause so the list returns to the same
     * spot.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configRetained = false;
    }

    /**
     * For dialog 2 it copies the stored track fields into the five sections, hiding any whose
     * value is empty; for dialog 3 it picks and starts the metadata task that suits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Returns early when the dialog is not meant to show or its view was not inflated,
                // leaving the views as they were.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText
                            .setText(
                                    trackTitle != null && trackTitle.length() > 0 ? trackTitle
                                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling at once could be clamped to the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                // With no pending item the progress dialog is dismissed by a posted runnable,
                // since it is still being shown, and an error toast explains why.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3); // Dismiss existing progress dialog
                                Toast.makeText(Podcast19872.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                if (item.type.isLiveStream()) {

                    // A live stream whose uri matches the last bad one skips the network fetch and
                    // shows the item's own details at once.
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    else {
                        pendingItem = item;
                        StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        currentLoadTask = task;
                        task.execute(item.uri);
                    }
                }
                else {
                    pendingItem = item;
                    MetadataCallback callback = new MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        currentLoadTask = task;
                        try {

                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder plus "/" plus the uri: folder "audio" with
                            // uri "ep1.mp3" gives "audio/ep1.mp3", and a null or empty folder
                            // gives "ep1.mp3".
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + filename : filename;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentLoadTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3); // Dismiss existing progress dialog
                                        if (item.title != null) {
                                            setStatusText(item.title);
                                        }
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        currentLoadTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the goto-current-track item only when the service plays this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (current && index != -1) {
                    visible = true;
                }
            }

            gotoTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 finish the ringtone request with the track saved in pendingTrackIndex; an empty
     * grantResults array, as from an interrupted request, counts as denied. The pending values are
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists it checks what the manager last did: an EXPANDED status triggers a
     * fresh expansion, and a SAVED status reloads the file if it is up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast19872_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle restoreState) {
        super.onRestoreInstanceState(restoreState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh state read back in onCreate; the pending item goes in
     * only while a fetch is underway, and the scroll offset is read from the live view.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackTitle);
        saveState.putString("TrackInfoAlbum", trackAlbum);
        saveState.putString("TrackInfoArtist", trackArtist);
        saveState.putString("TrackInfoYear", trackYear);
        saveState.putString("TrackInfoShoutcast", trackShoutcast);
        saveState.putString("TrackInfoDescription", trackDescription);
        saveState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        saveState.putBoolean("NeedRefreshAction", refreshNeeded);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers; each step is guarded so a repeated onStart without onStop does not bind or
     * register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        downloadMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT is added for the cache binding; the explicit startService lets the
            // cache service outlive this binding.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19872_cache.dat");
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
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the scan, unbinds both
     * services, unregisters every receiver and drops view references, undoing what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast19872_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((LoadTask) null);
        }

        // Asks the cache to save while audioCacheService still holds the bound instance, before
        // the unbind below nulls it.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
     * A color of -1 is ignored and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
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
     * Registered in onStart for the two SetRingtoneService broadcasts, ringtone set and error.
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
     * Installs the manager's playlist after a load or expansion, falls back to expansion when no
     * saved playlist loads, and stops the refresh animation when expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced, because it compares the service's
                // playlist with the old one; the service counts as playing when it has no playlist
                // or the same one.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast19872_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylistToService keeps the current track; refreshList then redraws,
                    // and the loaded playlist is saved again.
                    attachPlaylistToService(playlist);

                    refreshList();

                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                reloadPlaylist();

            }
            else if ("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast19872_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();

            }
            else if ("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev430593.app578365.Podcast19872.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define; only ERROR_EXPANDING does anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, deletions of files in this
     * playlist show a toast, loads of this screen's two cache files rerun the scan, and errors
     * show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }

            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast19872.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two files that onStart and cacheConnection select trigger a new scan
                // and redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19872_cache.dat"))) {
                    startCacheTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast19872.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so playback started
     * from elsewhere does not move this screen's list or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are applied only while a seek bar exists, and the time label
                // follows the same position.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(FormatUtils.formatDurationMillis(position));
                }

            }
            else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {

                String message = intent
                        .getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Brings the cache status of the playlist's items in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        public PlaylistCacheTask() {
        }

        /**
         * Reads the service, playlist and cache references into locals once, since the main thread
         * may replace or clear those fields during the scan.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            AudioService audioService = Podcast19872.this.audioService;

            boolean changed = false;
            Playlist currentPlaylist = playlist;
            AudioCacheService cacheService = audioCacheService;

            if (currentPlaylist != null && cacheService != null) {
                boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (audioService != null) {

                    boolean playing = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the one playing, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // isCancelled is checked before each item so onStop's cancel stops the scan
                    // between items.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {

                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Pinned items lose their pin when the cache is unavailable or the
                                // file is gone; unpinned DOWNLOADED items are pinned if the file
                                // exists, else reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && cachedFileExists(cacheItem.fileName))) {
                                        // File is gone, so unpin it
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && cachedFileExists(cacheItem.fileName))
                                        cacheService.setPinned(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // When downloads are allowed, QUEUED remote items that are not
                                // live streams start downloading; items still marked PLAYING or
                                // STREAMING that are no longer the current track become STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        cacheService.download(item.uri, false);

                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && !(playing && isCurrentTrack)) {
                                    // Item is not the one being played any more
                                    cacheService
                                            .setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED while paused.
                            if (playing && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService
                                                .setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without an audio service only the pin and file checks run; playback states
                    // are left as they are.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && cachedFileExists(cacheItem.fileName))) {
                                        // File is gone, so unpin it
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && cachedFileExists(cacheItem.fileName))
                                        cacheService.setPinned(uri, true);
                                    else
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the scan changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
